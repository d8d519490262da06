// Replacement of the maker's shared library base exception of com.valdanix.platform.exception, written from its callers in SDS.
package com.valdanix.platform.exception;

import com.valdanix.platform.error.ErrorCode;

/**
 * An error with its code and the arguments of its message; the message is the filled template.
 */
public class PlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    private final Object[] args;

    public PlatformException(ErrorCode errorCode, Object... args) {
        super(errorCode.format(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
