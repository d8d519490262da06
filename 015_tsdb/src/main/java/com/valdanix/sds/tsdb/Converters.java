/*
 * Converts raw values to and from the typed forms the Baidu TSDB SDK stores, with one enum
 * singleton per storage type. Each converter turns an input object into its typed value (convert),
 * renders a stored value back as a string (reverse), names its type (type) and appends a typed
 * value to a Datapoint (appendValue), which returns false when nothing was added. STORED finds a
 * converter by its type name, while matchedConverter infers one from a sample value by trying the
 * CONVERTERS list in order. Both tables are fixed once the class initializes.
 */
package com.valdanix.sds.tsdb;

import com.baidubce.services.tsdb.model.Datapoint;
import com.valdanix.util.number.NumberUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Converters {
    public static final Logger logger = LoggerFactory.getLogger(Converters.class);
    /**
     * Keyed by each converter's type() string and filled only in the static block below, so EMPTY
     * is not in it.
     */
    static final Map<String, Converter<?>> STORED = new HashMap<>();
    /**
     * Order decides inference: matchedConverter asks DoubleConverter first, so a numeric string
     * such as "3.5" resolves to DOUBLE before StringConverter is consulted. Hex, boolean and long
     * converters are never inferred from this list.
     */
    public static final List<Converter<?>> CONVERTERS = Arrays.asList(new Converter<?>[]{
            DoubleConverter.INSTANCE,
            StringConverter.INSTANCE
    });
    static {
        // Each converter is stored under the name its type() returns, so changing a type string
        // changes its lookup key.
        STORED.put(DoubleConverter.INSTANCE.type(), DoubleConverter.INSTANCE);
        STORED.put(HexConverter.INSTANCE.type(), HexConverter.INSTANCE);
        STORED.put(BooleanConverter.INSTANCE.type(), BooleanConverter.INSTANCE);
        STORED.put(StringConverter.INSTANCE.type(), StringConverter.INSTANCE);
        STORED.put(LongConverter.INSTANCE.type(), LongConverter.INSTANCE);
    }

    /**
     * Returns null for an unknown name and for "EMPTY", which is not registered; the HashMap key
     * match is exact and case-sensitive.
     */
    static Converter<?> lookup(String converterName) {
        return STORED.get(converterName);
    }

    /**
     * Double converter. nullable
     */
    public enum DoubleConverter implements Converter<Double> {
        INSTANCE;

        @Override
        public Double convert(Object source) {
            // A non-null NumberUtil result is returned as is; the string fallbacks below run only
            // when it is null.
            Double value = NumberUtil.doubleConvert(source);
            String ug = "ug";
            if (value == null && source instanceof String str) {
                // An empty string counts as zero rather than as missing.
                if (Objects.equals("", str)) {
                    return 0d;
                }
                // A trailing "ug" suffix is stripped before parsing, e.g. "12.5ug" becomes "12.5";
                // other strings are parsed whole, and the result can still be null.
                if (str.endsWith(ug)) {
                    // 微克
                    String trimmed = str.substring(0, str.length() - 2);
                    value = NumberUtil.convertDouble(trimmed);
                } else {
                    value = NumberUtil.convertDouble((String) source);
                }
            }
            return value;
        }

        @Override
        public String reverse(Object target) {
            // A null stored value is rendered as "0.0" instead of going to the default reverse.
            if (target == null) {
                return Double.toString(0.d);
            }
            return Converter.super.reverse(target);
        }

        @Override
        public String type() {
            return "DOUBLE";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            // The value must already be a Double; any other non-null type throws
            // ClassCastException here.
            datapoint.addDoubleValue(time, (Double) value);
            return true;
        }

        @Override
        public boolean deducible(Object value) {
            // Only values passing the interface's default check are examined further; all others
            // give false.
            boolean deducible = Converter.super.deducible(value);
            if (deducible) {
                Double doubleValue = NumberUtil.doubleConvert(value);
                if (doubleValue == null) {
                    // Falls back to a long reading, widened to double, when no double reading was
                    // found.
                    Long longValue = NumberUtil.longConvert(value);
                    if (longValue != null) {
                        doubleValue = longValue.doubleValue();
                    }
                }
                if (doubleValue != null) {
                    return true;
                }
                // Last resort for strings: Double.parseDouble accepts forms such as "1e3" but also
                // "NaN", which is rejected explicitly; unparsable text gives false.
                if (value instanceof  String strValue) {
                    try {
                        double v = Double.parseDouble(strValue);
                        return !Double.isNaN(v);
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * nullable
     */
    public enum HexConverter implements Converter<byte[]> {
        INSTANCE;

        @Override
        public byte[] convert(Object source) {
            // Only strings are decoded; e.g. "0a1b" gives two bytes, while odd-length or non-hex
            // text makes decodeHex throw and yields null, as does any non-string input.
            if (source instanceof String) {
                try {
                    return Hex.decodeHex(((String) source).toCharArray());
                } catch (DecoderException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public String reverse(Object target) {
            if (target instanceof byte[]) {
                // Produces lower-case hex; anything other than a byte array reverses to null.
                return Hex.encodeHexString((byte[])target);
            }
            return null;
        }

        @Override
        public String type() {
            return "HEX";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            datapoint.addBytesValue(time, (byte[])value);
            return true;
        }
    }

    /**
     * nullable
     */
    public enum BooleanConverter implements Converter<Long> {
        INSTANCE;

        @Override
        public Long convert(Object source) {
            Boolean value = NumberUtil.booleanConvert(source);
            if (value != null) {
                // Stored as a long: true becomes 1, false becomes 0, and an unreadable input
                // becomes null.
                return value?1L:0L;
            }
            return null;
        }

        @Override
        public String reverse(Object target) {
            if (target instanceof  Long) {
                // Only 0 and 1 map back to "false" and "true"; any other long, e.g. 2, or a
                // non-Long gives null.
                if ((Long)target == 0L) {
                    return "false";
                } else if ((Long)target == 1L) {
                    return "true";
                }
            }
            return null;
        }

        @Override
        public String type() {
            return "BOOLEAN";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            // Booleans are written as long values, so the value must be a Long such as the one
            // convert returns.
            datapoint.addLongValue(time, (Long)value);
            return true;
        }

        @Override
        public boolean deducible(Object value) {
            // Unlike the numeric converters, this check skips the interface default and relies
            // only on NumberUtil.booleanConvert.
            Boolean booleanValue = NumberUtil.booleanConvert(value);
            boolean vaBol = booleanValue != null;
            return vaBol;
        }
    }

    public enum StringConverter implements Converter<String> {
        /**
         * 单例
         */
        INSTANCE;
        /**
         * Maximum characters written per string value; longer strings are cut, not rejected.
         */
        final static int STR_LENGTH = 32768;
        @Override
        public String convert(Object source) {
            // A null source becomes the four-character text "null", per String.valueOf.
            return String.valueOf(source);
        }

        @Override
        public String type() {
            return "STRING";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            String str = (String) value;
            // Empty strings are not stored: a warning is logged and false tells the caller nothing
            // was appended.
            if (str.length() == 0) {
                logger.warn("Zero length of String type, value will be ignored");
                return false;
            }
            if (str.length() > STR_LENGTH) {
                logger.warn("Too long string value for datapoint, length {} truncated to {}", str.length(), STR_LENGTH);
                // Keeps the first 32768 characters, e.g. a 40000-character value loses its last
                // 7232.
                str = ((String)value).substring(0, STR_LENGTH);
            }
            datapoint.addStringValue(time, str);
            return true;
        }
    }

    public enum LongConverter implements Converter<Long> {
        INSTANCE;

        @Override
        public Long convert(Object source) {
            Long value = NumberUtil.longConvert(source);
            // The string fallback runs only when longConvert gave null; an empty string maps to 0.
            if (value == null && source instanceof String) {
                if (Objects.equals("", source)) {
                    return 0L;
                }
                value = NumberUtil.convertLong((String) source);
            }
            return value;
        }

        @Override
        public String type() {
            return "LONG";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            datapoint.addLongValue(time, (Long) value);
            return true;
        }

        @Override
        public boolean deducible(Object value) {
            boolean deducible = Converter.super.deducible(value);
            String staVa  = "0";
            if (deducible) {
                Long longValue = NumberUtil.longConvert(value);
                if (longValue != null) {
                    return true;
                }
                if (value instanceof  String strValue) {
                    // if 0 str
                    if (strValue.startsWith(staVa)){
                        return false;
                    }
                    try {
                        long convert = Long.parseLong(strValue);
                        // A parsed zero is still rejected; after the prefix check above this
                        // catches inputs such as "-0" or "+0".
                        if (convert == 0L) {
                            return false;
                        }
                        return  true;
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        public String reverse(Object target) {
            // 空值默认为 0
            if (target == null) {
                // A null stored value reverses to "0".
                return Long.toString(0L);
            }
            return Converter.super.reverse(target);
        }

    }

    public enum EmptyConverter implements Converter<Object> {
        INSTANCE;
        @Override
        public Object convert(Object source) {
            // Always null, and appendValue adds nothing and returns false, so this converter never
            // writes a point.
            return null;
        }

        @Override
        public String type() {
            return "EMPTY";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long time, Object value) {
            return false;
        }
    }


    /**
     * Returns the first converter in CONVERTERS whose deducible accepts the value, or null when
     * none does, so callers must handle null.
     */
    public static Converter<?> matchedConverter(Object value) {
        for(Converter<?> converter : CONVERTERS) {
            boolean deducible = converter.deducible(value);
            if (deducible) {
                return converter;
            }
        }
        return null;
    }
}
