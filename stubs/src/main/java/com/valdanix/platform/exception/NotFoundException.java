// Replacement of the maker's shared library class com.valdanix.platform.exception.NotFoundException, written from its callers in SDS.
package com.valdanix.platform.exception;

import com.valdanix.platform.error.ErrorCode;

/**
 * Something looked up does not exist.
 */
public class NotFoundException extends PlatformException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
