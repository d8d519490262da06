/*
 * Serializable mutable request to correct one stored factor value, identifying the point by device
 * id, device type, factor code and time.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;

/**
 * A new corrected value for one device factor at one time (epoch ms).
 */
public class UpdateCorrectValue implements Serializable {

    private String deviceId;
    private String deviceType;
    private String factorCode;
    private Long time;
    /**
     * Kept as a String, so the caller decides how to parse it; nothing here checks that it is
     * numeric.
     */
    private String correctValue;
    /**
     * A nullable Integer; this class attaches no meaning or range to it.
     */
    private Integer statisticsDimension;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getCorrectValue() {
        return correctValue;
    }

    public void setCorrectValue(String correctValue) {
        this.correctValue = correctValue;
    }

    public Integer getStatisticsDimension() {
        return statisticsDimension;
    }

    public void setStatisticsDimension(Integer statisticsDimension) {
        this.statisticsDimension = statisticsDimension;
    }
}
