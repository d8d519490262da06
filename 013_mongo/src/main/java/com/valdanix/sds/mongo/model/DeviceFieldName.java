/*
 * Supplies the Mongo field names for a device's id, factor code, data time and corrected value;
 * AliasDeviceFieldName implements it over DeviceFields.
 */
package com.valdanix.sds.mongo.model;

public interface DeviceFieldName {
    /**
     * 设备id
     */
    String deviceId();

    /**
     * 因子code
     */
    String factorCode();

    /**
     * 数据时间
     */
    String createDatetime();

    /**
     * 纠偏值
     */
    String correctValue();
}
