package com.valdanix.sds.dto;

import java.io.Serializable;

/**
 * A device that reported data for a past day, and the time (epoch ms) of that data.
 */
public class HistoryDeviceFactorData implements Serializable {

    private String deviceId;
    private Long datetime;

    public HistoryDeviceFactorData() {
    }

    public HistoryDeviceFactorData(String deviceId, Long datetime) {
        this.deviceId = deviceId;
        this.datetime = datetime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getDatetime() {
        return datetime;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }
}
