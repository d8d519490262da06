package com.valdanix.sds.model;

import com.valdanix.sds.dto.FactorTimeValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Latest value of each factor of one device, one document per device. The factor codes are the
 * map keys, with '.' stored as '#'.
 */
@Document
public class SdsRealTimeData implements Serializable {

    /** 设备ID */
    @Id
    private String deviceId;

    private Long createTime;

    private Long updateTime;

    private Long occurTime;

    /** A new document starts with an empty map, so callers can put into it directly. */
    private Map<String, FactorTimeValue> factors = new HashMap<>();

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

    public Map<String, FactorTimeValue> getFactors() {
        return factors;
    }

    public void setFactors(Map<String, FactorTimeValue> factors) {
        this.factors = factors;
    }
}
