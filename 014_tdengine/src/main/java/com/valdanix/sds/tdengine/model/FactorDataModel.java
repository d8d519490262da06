/*
 * Serializable holder of one TDengine sub-table row. The sub-table name is not stored;
 * getTableName derives it from deviceId and code on each call, so both must be set before the row
 * is written or addressed.
 */
package com.valdanix.sds.tdengine.model;

import com.valdanix.sds.tdengine.util.TdengineUtils;

import java.io.Serializable;

/**
 * One row of a TDengine sub-table: the value of one factor of one device at one time. A value is
 * kept both as a number (null when not numeric) and as text.
 */
public class FactorDataModel implements Serializable {

    /** 数据时间 (ts)，时间戳，单位毫秒 */
    private Long time;

    private String deviceId;

    /** 因子编码 */
    private String code;

    /** 因子名称 */
    private String name;

    /**
     * Text form of the reported value; it still holds a reading that has no numeric form.
     */
    private String originalValueStr;

    /**
     * Text form of the corrected value. Nothing here keeps it in step with correctValue, so
     * setting one leaves the other unchanged.
     */
    private String correctValueStr;

    private Double originalValue;

    /**
     * A nullable Double, so unboxing it into a double without a null check throws
     * NullPointerException.
     */
    private Double correctValue;

    private Long occurTime;

    private Long createTime;

    private Long updateTime;

    /**
     * The sub-table of this row, derived from deviceId and code (see TdengineUtils.getTableName).
     */
    public String getTableName() {
        // Recomputed on every call, so changing deviceId or code after the object is built yields
        // a different sub-table name.
        return TdengineUtils.getTableName(deviceId, code);
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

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

    public String getOriginalValueStr() {
        return originalValueStr;
    }

    public void setOriginalValueStr(String originalValueStr) {
        this.originalValueStr = originalValueStr;
    }

    public String getCorrectValueStr() {
        return correctValueStr;
    }

    public void setCorrectValueStr(String correctValueStr) {
        this.correctValueStr = correctValueStr;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public Double getCorrectValue() {
        return correctValue;
    }

    public void setCorrectValue(Double correctValue) {
        this.correctValue = correctValue;
    }

    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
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
}
