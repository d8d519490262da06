/*
 * Mutable holder of one device's latest data for display: creation, update and occurrence times
 * plus one FactorTimeValueFront per factor code.
 */
package com.valdanix.sds.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The realtime data of one device, keyed by factor code. The map starts empty and mutable.
 */
public class SdsRealTimeDataDto {

    private String deviceId;
    private Long createTime;
    private Long updateTime;
    private Long occurTime;
    /**
     * A HashMap, so putting a second value under the same factor code replaces the first, and
     * iteration order does not follow insertion order.
     */
    private Map<String, FactorTimeValueFront> factorsReal = new HashMap<>();

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
    }

    public Map<String, FactorTimeValueFront> getFactorsReal() {
        return factorsReal;
    }

    /**
     * Replaces the map outright and stores the given map as is; a null argument leaves no map for
     * later puts.
     */
    public void setFactorsReal(Map<String, FactorTimeValueFront> factorsReal) {
        this.factorsReal = factorsReal;
    }
}
