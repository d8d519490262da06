/*
 * Supplies the stored names of five device-data fields by asking DeviceFields for either the
 * snake_case alias (e.g. "device_id") or the camelCase property name (e.g. "deviceId"), chosen by
 * a flag fixed at construction.
 */
package com.valdanix.sds.model.mongo;

public class AliasDeviceFieldName implements DeviceFieldName {

    /**
     * true selects alias names, false full property names.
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
    public String deviceType() {
        return DeviceFields.DEVICE_TYPE.fieldName(useAlias);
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
