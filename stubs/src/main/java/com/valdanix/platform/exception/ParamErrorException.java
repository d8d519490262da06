// Replacement of the maker's shared library class com.valdanix.platform.exception.ParamErrorException, written from its callers in SDS.
package com.valdanix.platform.exception;

import com.valdanix.platform.error.ErrorCode;

/**
 * A request parameter is missing or invalid.
 */
public class ParamErrorException extends PlatformException {

    private static final long serialVersionUID = 1L;

    public ParamErrorException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
