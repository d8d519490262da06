// Replacement of the maker's shared library class com.valdanix.platform.exception.UnknownTypeException, written from its callers in SDS.
package com.valdanix.platform.exception;

import com.valdanix.platform.error.ErrorCode;

/**
 * A type name or value is not known.
 */
public class UnknownTypeException extends PlatformException {

    private static final long serialVersionUID = 1L;

    public UnknownTypeException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
