/*
 * Converts raw field values into the typed form a TSDB Datapoint stores, and converts stored
 * values back into readable strings. Each nested enum singleton implements Converter for one
 * storage type. convert parses an input, appendValue adds an already converted value to a
 * datapoint, reverse formats a stored value, and deducible tests whether an input fits that type.
 * lookup finds a converter by its type() name in STORED, while matchedConverter guesses one by
 * trying CONVERTERS in order.
 */
package com.valdanix.sds.dao.tsdb;

import com.valdanix.sds.tsdb.Converter;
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
     * Registry keyed by each converter's type() string, filled in the static block. It holds five
     * of the six enums, so EmptyConverter is not reachable through lookup.
     */
    final static Map<String, Converter<?>> STORED = new HashMap<>();

    /**
     * Candidates for matchedConverter, tried in this order. DoubleConverter must stay first:
     * StringConverter accepts any non-null, non-empty value, so any entry placed after it would
     * never be chosen.
     */
    public static final List<Converter<?>> CONVERTERS = Arrays.asList(
            DoubleConverter.INSTANCE,
            StringConverter.INSTANCE
    );

    static {
        STORED.put(DoubleConverter.INSTANCE.type(), DoubleConverter.INSTANCE);
        STORED.put(HexConverter.INSTANCE.type(), HexConverter.INSTANCE);
        STORED.put(BooleanConverter.INSTANCE.type(), BooleanConverter.INSTANCE);
        STORED.put(StringConverter.INSTANCE.type(), StringConverter.INSTANCE);
        STORED.put(LongConverter.INSTANCE.type(), LongConverter.INSTANCE);
    }

    /**
     * Returns null for a name that is not registered, including "EMPTY". Keys are case-sensitive,
     * so "double" does not match "DOUBLE".
     */
    static Converter<?> lookup(String converterName) {
        return STORED.get(converterName);
    }

    public enum DoubleConverter implements Converter<Double> {

        INSTANCE;

        @Override
        public Double convert(Object value) {
            // NumberUtil.doubleConvert is tried first. The string paths below run only when it
            // yields null, and a non-string it cannot read stays null.
            Double convert = NumberUtil.doubleConvert(value);
            String strEmpty = "";
            String ug = "ug";
            if (convert == null && value instanceof String) {
                String str = (String) value;
                // An empty string is stored as 0.0 rather than failing.
                if (Objects.equals(strEmpty, str)) return 0d;
                // A trailing "ug" unit is cut off before parsing, so "12.5ug" becomes "12.5" and
                // then 12.5.
                if (str.endsWith(ug)) {
                    String trimmed = str.substring(0, str.length() - 2);
                    convert = NumberUtil.convertDouble(trimmed);
                } else {
                    convert = NumberUtil.convertDouble((String) value);
                }
            }
            return convert;
        }

        @Override
        public String reverse(Object value) {
            // Null formats as "0.0", matching how convert treats the empty string; other values go
            // through String.valueOf.
            if (value == null) {
                return Double.toString(0D);
            }
            return Converter.super.reverse(value);
        }

        @Override
        public String type() {
            return "DOUBLE";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            // The cast expects the output of convert; passing a raw String here throws
            // ClassCastException.
            datapoint.addDoubleValue(timestamp, (Double) value);
            return true;
        }

        @Override
        public boolean deducible(Object source) {
            // The inherited check rejects null and the empty string before any parsing is tried.
            boolean deducible = Converter.super.deducible(source);
            if (deducible) {
                Double doubleValue = NumberUtil.doubleConvert(source);
                if (doubleValue == null) {
                    // Falls back to a long reading, which is widened to double.
                    Long longValue = NumberUtil.longConvert(source);
                    if (longValue != null) {
                        doubleValue = longValue.doubleValue();
                    }
                }
                if (doubleValue != null) {
                    return true;
                } else {
                    // Last resort for strings: Double.parseDouble accepts forms such as "1e3" or
                    // "Infinity", but the text "NaN" is rejected because it parses to NaN.
                    if (source instanceof String) {
                        String strValue = (String) source;
                        try {
                            double v = Double.parseDouble(strValue);
                            return !Double.isNaN(v);
                        } catch (NumberFormatException nfe) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    public enum HexConverter implements Converter<byte[]> {

        INSTANCE;

        @Override
        public byte[] convert(Object value) {
            if (value instanceof String) {
                try {
                    // Hex.decodeHex needs an even number of hex digits; input such as "0a1" or
                    // "zz" throws DecoderException, which becomes null, as does any non-string
                    // input.
                    return Hex.decodeHex(((String) value).toCharArray());
                } catch (DecoderException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public String reverse(Object value) {
            if (value instanceof byte[]) {
                // Encodes as lowercase hex, so decoding "0A" and reversing it yields "0a"; any
                // other type gives null.
                return Hex.encodeHexString((byte[]) value);
            }
            return null;
        }

        @Override
        public String type() {
            return "HEX";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            datapoint.addBytesValue(timestamp, (byte[]) value);
            return true;
        }
    }

    /**
     * Stores booleans as longs, 1 for true and 0 for false, so appendValue writes them with
     * addLongValue.
     */
    public enum BooleanConverter implements Converter<Long> {

        INSTANCE;

        @Override
        public Long convert(Object value) {
            Boolean booleanValue = NumberUtil.booleanConvert(value);
            if (booleanValue != null) {
                return booleanValue ? 1L : 0L;
            }
            return null;
        }

        @Override
        public String reverse(Object value) {
            if (value instanceof Long) {
                // Only exactly 0 or 1 reverse to a word; any other long, or a value that is not a
                // Long, yields null.
                if (((Long) value) == 0L) {
                    return "false";
                }
                if (((Long) value) == 1L) {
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
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            datapoint.addLongValue(timestamp, (Long) value);
            return true;
        }

        @Override
        public boolean deducible(Object value) {
            // Unlike the default, this skips the null and empty-string check and relies on
            // NumberUtil.booleanConvert alone.
            Boolean booleanValue = NumberUtil.booleanConvert(value);
            return booleanValue != null;
        }
    }

    public enum StringConverter implements Converter<String> {

        INSTANCE;

        /**
         * Maximum stored length, 32 × 1024 = 32768 characters.
         */
        final static int STR_LENGTH = 32 * 1024;

        @Override
        public String convert(Object value) {
            // String.valueOf turns null into the text "null", so this never returns null.
            return String.valueOf(value);
        }

        @Override
        public String type() {
            return "STRING";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            String str;
            // Empty strings are not stored; returning false tells the caller nothing was added.
            if ((str = (String) value).length() == 0) {
                logger.warn("Zero length of String type, value will be ignored");
                return false;
            }
            // A 40000-character value is cut to its first 32768 characters and is still reported
            // as added.
            if (str.length() > STR_LENGTH) {
                logger.warn("Too long string value for datapoint, length {} truncated to {}", str.length(), STR_LENGTH);
                str = ((String) value).substring(0, STR_LENGTH);
            }
            datapoint.addStringValue(timestamp, str);
            return true;
        }
    }

    public enum LongConverter implements Converter<Long> {

        INSTANCE;

        @Override
        public Long convert(Object value) {
            Long convert = NumberUtil.longConvert(value);
            String strEmpty = "";
            if (convert == null && value instanceof String) {
                // The empty string maps to 0. Other strings go to NumberUtil.convertLong, and a
                // non-string that NumberUtil cannot read stays null.
                if (Objects.equals(strEmpty, value)) return 0L;
                convert = NumberUtil.convertLong((String) value);
            }
            return convert;
        }

        @Override
        public String type() {
            return "LONG";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            datapoint.addLongValue(timestamp, (Long) value);
            return true;
        }

        @Override
        public boolean deducible(Object source) {
            boolean deducible = Converter.super.deducible(source);
            String staVa = "0";
            if (deducible) {
                Long longValue = NumberUtil.longConvert(source);
                if (longValue != null) {
                    return true;
                } else {
                    if (source instanceof String) {
                        String strValue = (String) source;
                        // Reached only when NumberUtil.longConvert gave null. Strings starting
                        // with "0", such as "0" or "007", are rejected, and so is any string that
                        // parses to zero, such as "-0".
                        if (strValue.startsWith(staVa)) return false;
                        try {
                            long convert = Long.parseLong(strValue);
                            if (convert == 0L) return false;
                            return true;
                        } catch (NumberFormatException nfe) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }

        @Override
        public String reverse(Object value) {
            // Null formats as "0"; other values go through String.valueOf.
            if (value == null) {
                return Long.toString(0L);
            }
            return Converter.super.reverse(value);
        }
    }

    /**
     * Discards every value: convert always yields null and appendValue never adds anything.
     */
    public enum EmptyConverter implements Converter<Object> {

        INSTANCE;

        @Override
        public Object convert(Object value) {
            return null;
        }

        @Override
        public String type() {
            return "EMPTY";
        }

        @Override
        public boolean appendValue(Datapoint datapoint, Long timestamp, Object value) {
            return false;
        }
    }

    /**
     * Returns the first entry of CONVERTERS whose deducible accepts the value. A number string
     * like "12.5" gives DoubleConverter, text no number parser accepts falls through to
     * StringConverter, and null or "" gives null. BooleanConverter, HexConverter and LongConverter
     * are never returned here.
     */
    public static Converter<?> matchedConverter(Object value) {
        for (Converter<?> converter : CONVERTERS) {
            boolean deducible = converter.deducible(value);
            if (deducible) {
                return converter;
            }
        }
        return null;
    }
}
