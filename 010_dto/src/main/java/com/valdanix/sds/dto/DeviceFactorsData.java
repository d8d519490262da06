/*
 * Serializable holder that groups the factor data of one device under its device code.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The factor data of one device. The list starts empty and mutable, so callers add to
 * getDeviceFactorDataList() directly.
 */
public class DeviceFactorsData implements Serializable {

    /**
     * 设备编码
     */
    private String deviceCode;

    /**
     * 设备属性数据
     */
    private List<DeviceFactorData> deviceFactorDataList = new ArrayList<>();

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public List<DeviceFactorData> getDeviceFactorDataList() {
        return deviceFactorDataList;
    }

    /**
     * Replaces the list outright and stores the caller's list itself, so both sides see later
     * changes. A null argument makes later adds through getDeviceFactorDataList() throw
     * NullPointerException.
     */
    public void setDeviceFactorDataList(List<DeviceFactorData> deviceFactorDataList) {
        this.deviceFactorDataList = deviceFactorDataList;
    }

    /**
     * The list is printed through its own toString, so each element appears through its toString
     * and the output grows with the list; a null list prints as "null".
     */
    @Override
    public String toString() {
        return "DeviceFactorsData{" +
                "deviceCode='" + deviceCode + '\'' +
                ", deviceFactorDataList=" + deviceFactorDataList +
                '}';
    }
}
