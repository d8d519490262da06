/*
 * Maps each statistics granularity, from raw values up to yearly, to an integer code and looks
 * constants up by that code.
 */
package com.valdanix.sds.enumeration;

public enum StatisticsDimensionEnum {
    /**
     * 原始值
     */
    RAW(-1),
    /**
     * 30分钟统计
     */
    MINUTE_30(1),
    /**
     * 1小时统计
     */
    MINUTE_60(2),

    /**
     * 1天统计
     */
    MINUTE_1440(3),
    /**
     * 1周统计
     */
    WEEK(4),
    /**
     * 1月统计
     */
    MINUTE_43200(5),
    /**
     * 季度统计
     */
    QUARTER(6),
    /**
     * 年统计
     */
    YEAR(7),
    ;

    private int code;


    StatisticsDimensionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Changes the code on the shared constant, so later lookups by the old code no longer find it.
     */
    public void setCode(int code) {
        this.code = code;
    }


    /**
     * Scans constants in declaration order and returns the first whose code matches; an unmatched
     * code such as 0 returns null.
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
}
