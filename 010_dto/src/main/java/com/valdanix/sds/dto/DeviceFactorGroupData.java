package com.valdanix.sds.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one device at one time, keyed by factor code. A second value for the same code
 * replaces the first.
 */
public class DeviceFactorGroupData {

    private String deviceId;
    private Long time;
    private Map<String, String> values = new HashMap<>();

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public void putValue(String factorCode, String value) {
        values.put(factorCode, value);
    }
}
