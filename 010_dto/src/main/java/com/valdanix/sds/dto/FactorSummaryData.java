package com.valdanix.sds.dto;

/**
 * Summary of one factor of one device at one datetime.
 */
public class FactorSummaryData extends SummaryData {

    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
