// Replacement of the maker's shared library class com.valdanix.platform.util.ParamCheckUtil, written from its callers in SDS.
package com.valdanix.platform.util;

import com.valdanix.platform.error.ErrorCode;
import com.valdanix.platform.exception.ParamErrorException;

/**
 * Parameter checks; a failed check throws {@link ParamErrorException} with the given code and
 * message arguments.
 */
public final class ParamCheckUtil {

    private ParamCheckUtil() {
    }

    /** Fails when the value is null or "". */
    public static void notEmpty(String value, ErrorCode errorCode, Object... args) {
        if (value == null || value.isEmpty()) {
            throw new ParamErrorException(errorCode, args);
        }
    }

    /** Fails when the value is null. */
    public static void notNull(Object value, ErrorCode errorCode, Object... args) {
        if (value == null) {
            throw new ParamErrorException(errorCode, args);
        }
    }

    /** Fails when the condition is false. */
    public static void isTrue(boolean condition, ErrorCode errorCode, Object... args) {
        if (!condition) {
            throw new ParamErrorException(errorCode, args);
        }
    }
}
