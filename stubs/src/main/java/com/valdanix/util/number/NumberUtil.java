// Replacement of the maker's shared library class com.valdanix.util.number.NumberUtil, written from its callers in SDS.
package com.valdanix.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Number conversions that give null instead of throwing. The {@code *Convert(Object)} methods go
 * by the value's type only; the {@code convert*(String)} methods parse text.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * The value of a Double, Float or BigDecimal; null for anything else.
     */
    public static Double doubleConvert(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        return null;
    }

    /**
     * The value of a sample as a double: any number, or a string that parses as one; null when it
     * is neither, so the sample can be skipped.
     */
    public static Double doubleConvert(String factorCode, Object value) {
        return numberStringToDouble(value);
    }

    /**
     * The value of a Long, Integer, Short, Byte, or a BigInteger within the long range; null for
     * anything else.
     */
    public static Long longConvert(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger && ((BigInteger) value).bitLength() < Long.SIZE) {
            return ((BigInteger) value).longValue();
        }
        return null;
    }

    /**
     * The value of a Boolean, or of the text "true"/"false" in any case; null for anything else.
     */
    public static Boolean booleanConvert(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * The text parsed as a double (surrounding blanks ignored); null when it is blank or not a number.
     */
    public static Double convertDouble(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        // Java's own "1.5d"/"1.5f" suffixes are not numbers in data
        if (text.isEmpty() || "dDfF".indexOf(text.charAt(text.length() - 1)) >= 0) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The text parsed as a long (surrounding blanks ignored); null when it is blank or not an integer.
     */
    public static Long convertLong(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Any number as a double, or a string parsed as one; null otherwise.
     */
    public static Double numberStringToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return convertDouble((String) value);
        }
        return null;
    }
}
