/*
 * Maps integer codes to statistics dimensions, from raw data through 30, 60 and 1440 minutes,
 * week, month, quarter and year, and looks a dimension up by its code.
 */
package com.valdanix.sds.enumeration;

/**
 * 数据统计维度
 *
 */
public enum StatisticsDimensionEnum {

    RAW(-1), // 原始
    MINUTE_30(1), // 30分钟
    MINUTE_60(2), // 60分钟
    MINUTE_1440(3), // 1440分钟
    WEEK(4), // 周
    MINUTE_43200(5), // 月
    QUARTER(6), // 季
    YEAR(7); // 年

    private int code;

    StatisticsDimensionEnum(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches; a
     * code with no match, such as 0, gives null, so callers must check the result.
     */
    public static StatisticsDimensionEnum getStatisticsDimensionEnum(int code) {
        StatisticsDimensionEnum[] statisticsDimensionEnums = StatisticsDimensionEnum.values();
        for (StatisticsDimensionEnum statisticsDimensionEnum : statisticsDimensionEnums) {
            if (statisticsDimensionEnum.code == code) {
                return statisticsDimensionEnum;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * Changes the code on the shared constant, so every later lookup sees the new value.
     */
    public void setCode(int code) {
        this.code = code;
    }
}
