/*
 * Mutable bean holding one factor definition of a device type. Each field has a plain getter and
 * setter, nothing is validated, and every field stays null until it is set.
 */
package com.valdanix.sds.dto;

/**
 * A factor of a device type as it is saved or deleted; delete uses only deviceType and code.
 */
public class DeviceFactorBase {

    private String code;
    private String name;
    private String deviceType;
    private String accessPath;
    private String valueType;
    /**
     * A Boolean rather than a boolean, so it can be null as well as true or false. Unboxing it
     * into a boolean without a null check throws NullPointerException.
     */
    private Boolean enableStatistics;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAccessPath() {
        return accessPath;
    }

    public void setAccessPath(String accessPath) {
        this.accessPath = accessPath;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Boolean getEnableStatistics() {
        return enableStatistics;
    }

    public void setEnableStatistics(Boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }
}
