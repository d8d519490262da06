/*
 * Resolves device-data field names through DeviceFields. It returns the stored alias, such as
 * device_id, when built with true, and the Java property name, such as deviceId, when built with
 * false.
 */
package com.valdanix.sds.mongo.model;

public class AliasDeviceFieldName implements DeviceFieldName {

    /**
     * Fixed at construction and read by every method, so one instance always yields names in a
     * single style.
     */
    private boolean useAlias;

    public AliasDeviceFieldName(boolean useAlias) {
        this.useAlias = useAlias;
    }

    @Override
    public String deviceId() {
        return DeviceFields.DEVICE_ID.fieldName(useAlias);
    }

    @Override
    public String factorCode() {
        return DeviceFields.FACTOR_CODE.fieldName(useAlias);
    }

    @Override
    public String createDatetime() {
        return DeviceFields.CREATE_DATETIME.fieldName(useAlias);
    }

    @Override
    public String correctValue() {
        return DeviceFields.CORRECT_VALUE.fieldName(useAlias);
    }
}
