/*
 * Builds TSDB metric and field names by joining fixed prefixes and suffixes with "_":
 * getMetric("A-1") gives "SDS_A_1", getFiled(12L) gives "F_12", getRawFiled(12L) and
 * getRawFiled("F_12") both give "F_12_r", and getFilteredField("F_12") gives "F_12_fixed".
 */
package com.valdanix.sds.util;

import com.google.common.base.Joiner;

import java.io.Serializable;

public class TsdbNameUtil {

    private static final String DEVICE_TYPE_PREFIX = "SDS";
    private static final String FACTOR_PREFIX = "F";
    private static final String SPLIT = "_";
    //原始数据
    private static final String RAW_TAIL = "r";
    // 过滤后的数据
    private static final String FILTERED_SUFFIX = "fixed";

    public static String getMetric(String deviceType) {
        // Hyphens become underscores; a null deviceType throws NullPointerException here, and
        // Guava's Joiner rejects null parts in the other methods.
        return Joiner.on(SPLIT).join(DEVICE_TYPE_PREFIX, deviceType.replace("-", "_"));
    }

    public static String getFiled(Long factorId) {
        return Joiner.on(SPLIT).join(FACTOR_PREFIX, factorId);
    }

    public static String getRawFiled(Long factorId) {
        return Joiner.on(SPLIT).join(FACTOR_PREFIX, factorId, RAW_TAIL);
    }

    public static String getRawFiled(String field) {
        return Joiner.on(SPLIT).join(field, RAW_TAIL);
    }

    private static final Joiner JOINER = Joiner.on(SPLIT);

    public static String getFilteredField(Serializable field) {

        return JOINER.join(field, FILTERED_SUFFIX);
    }

}
