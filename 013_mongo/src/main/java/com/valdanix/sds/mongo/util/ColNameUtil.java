/*
 * Builds a per-month collection name: "device_data" plus the time's yyyyMM.
 */
package com.valdanix.sds.mongo.util;

public class ColNameUtil {
    public static String getColName(Long time) {
        String colName = "device_data";
        return colName + DateUtil.getYearMonth(time);
    }
}
