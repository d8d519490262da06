/*
 * Mapping of one device reading in the device_data collection. Fields with @Field are stored under
 * snake_case keys that must equal the aliases in DeviceFields, and DeviceFields.verify checks
 * this. Fields without @Field are stored under their Java property names. Readings are kept as
 * strings in both original and corrected form, and times as Long values.
 */
package com.valdanix.sds.mongo.model;

import java.io.Serializable;

import javax.persistence.Id;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = DeviceDataModel.COLLECTION_NAME)
public class DeviceDataModel implements Serializable {

    public static final String COLLECTION_NAME = "device_data";
    /**
     * Index names exposed as constants; no index annotation on this class refers to them.
     */
    public static final String TIME_INDEX = "idx_time";
    public static final String DEVICE_TIME_INDEX = "idx_device_time";
    public static final String DEVICE_FACTOR_TIME_INDEX = "idx_device_factor_time";

    @Id
    private String id;

    private Long occurTime;

    private Long createTime;

    private Long updateTime;

    @Field("device_id")
    private String deviceId;

    /**
     * Data time of the reading, separate from createTime; DeviceFieldName.createDatetime names
     * this field.
     */
    @Field("create_datetime")
    private Long createDatetime;

    @Field("factor_code")
    private String factorCode;

    /**
     * Both readings are strings, not numbers; correct_value holds the corrected one.
     */
    @Field("original_value")
    private String originalValue;

    @Field("correct_value")
    private String correctValue;

    @Field("last_modify_datetime")
    private Long lastModifyDatetime;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getCorrectValue() {
        return correctValue;
    }

    public void setCorrectValue(String correctValue) {
        this.correctValue = correctValue;
    }

    public Long getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(Long createDatetime) {
        this.createDatetime = createDatetime;
    }

    public Long getLastModifyDatetime() {
        return lastModifyDatetime;
    }

    public void setLastModifyDatetime(Long lastModifyDatetime) {
        this.lastModifyDatetime = lastModifyDatetime;
    }
}
