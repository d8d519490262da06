/*
 * Static helpers shared by the TDengine writer and reader. They cover a retention-window filter on
 * record times, the mapping from device id and factor code to a sub table name, and conversion of
 * factor values to text, double or number.
 */
package com.valdanix.sds.tdengine.util;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdengineUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TdengineUtils.class);
    //超级表名称（固定）
    public static final String SUPER_TABLE_NAME = "sds";
    private static final char DOT = '.';
    private static final char BACKQUOTE = '`';
    private static final char UNDERLINE = '_';

    /**
     * With dbKeepMinutes of 60 the cutoff is now minus 3,600,000 ms; the comparison is strict, so
     * a time exactly at the cutoff is rejected. The multiplication is done in long arithmetic
     * because dbKeepMinutes is long.
     */
    private static boolean isValidTime(long dbKeepMinutes, Long time) {
        return time != null
                //time > 0(时间戳)
                && time > 0
                //在保留时间内
                && time > System.currentTimeMillis() - dbKeepMinutes * 60 * 1000;
    }

    public static <T> boolean isValidTime(long dbKeepMinutes, T data, Function<T, Long> timeExtractor) {
        Long time = timeExtractor.apply(data);
        if (!isValidTime(dbKeepMinutes, time)) {
            // The rejected time is logged in ISO format with time zone, and the whole record as
            // JSON.
            LOGGER.warn("invalid time for tdengine save. time:{} data:{}", time == null ? null : DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(time), JSON.toJSONString(data));
            return false;
        }
        return true;
    }

    public static <T> List<T> getListOfValidTime(long dbKeepMinutes, List<T> dataList, Function<T, Long> timeExtractor) {
        // Keeps the input order; Stream.toList returns an unmodifiable list.
        return dataList.stream().filter(data -> isValidTime(dbKeepMinutes, data, timeExtractor)).toList();
    }

    public static String getTableName(String deviceId, String code) {
        return getTableName(deviceId, code, true);
    }

    /**
     * Example: device "D1", code "pm25" gives "t_D1_pm25"; every character is allowed, so the
     * result is "t_d1_pm25" in lower case. Device "a.b-1", code "x" gives "t_a.b-1_x"; the
     * filtered form "t_ab1_x" differs, so the escaped form "t_ab-1_x" is used, case kept, wrapped
     * as "`t_ab-1_x`" when addBackquote is true.
     */
    public static String getTableName(String deviceId, String code, boolean addBackquote) {
        String tableName = "t_" + deviceId + "_" + code;
        StringBuilder[] tableNameArr = getTableNames(tableName);
        StringBuilder sb = tableNameArr[0];
        StringBuilder sbZhuanYi = tableNameArr[1];

        //tableName不包含非英文、数字及下划线字符，则无需处理
        if (tableName.equals(sb.toString())) {
            return tableName.toLowerCase();
        }

        return addBackquote ? "`" + sbZhuanYi.toString() + "`" : sbZhuanYi.toString();
    }

    //返回StringBuilder[]{sb, sbZhuanYi}
    private static StringBuilder[] getTableNames(String tableName) {
        //仅保留表名内允许的字符
        StringBuilder sb = new StringBuilder();
        //去掉'.'及'`'，用于转义表名
        StringBuilder sbZhuanYi = new StringBuilder();
        int length = tableName.length();
        for (int i = 0; i < length; i++) {
            char c = tableName.charAt(i);
            // sb holds only ASCII letters, digits and underscores and serves only to detect, by
            // comparison with the full name, whether escaping is needed.
            if (isLetter26(c) || isDigit(c) || c == UNDERLINE) {
                sb.append(c);
            }
            // The escaped name keeps every other character but drops '.' and '`'.
            if (c != DOT && c != BACKQUOTE) {
                sbZhuanYi.append(c);
            }
        }
        return new StringBuilder[]{sb, sbZhuanYi};
    }

    private static boolean isLetter26(char c) {
        return (c >= 97 && c <= 122) || (c >= 65 && c <= 90);
    }

    private static boolean isDigit(char c) {
        return c >= 48 && c <= 57;
    }

    public static String getValueStr(Object o) {
        if (o == null) {
            return null;
        }
        if (o.getClass().isPrimitive()) {
            return String.valueOf(o);
        }
        // Wrapper types and String use toString; any other object, such as a list or map, is
        // serialized to JSON text.
        if (isBaseType(o)) {
            return o.toString();
        } else {
            return JSON.toJSONString(o);
        }
    }

    public static Object getValueObject(String str) {
        // Numeric text becomes a Number via NumberUtils, e.g. "12" gives an Integer 12, while
        // "abc" is returned unchanged.
        return NumberUtils.isNumber(str) ? NumberUtils.createNumber(str) : str;
    }

    //基本类型判断，判断方法为反射获取该对象的类，与java包装类型及String比较
    private static boolean isBaseType(Object object) {
        Class className = object.getClass();
        if (className.equals(java.lang.Boolean.class) ||
                className.equals(java.lang.Character.class) ||
                className.equals(java.lang.Byte.class) ||
                className.equals(java.lang.Short.class) ||
                className.equals(java.lang.Integer.class) ||
                className.equals(java.lang.Long.class) ||
                className.equals(java.lang.Float.class) ||
                className.equals(java.lang.Double.class) ||
                className.equals(java.lang.String.class)) {
            return true;
        }
        return false;
    }


    /**
     * Numbers are widened to double and strings are parsed, e.g. "3.5" gives 3.5; unparsable
     * strings and all other types give null.
     */
    public static Double getValueDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
