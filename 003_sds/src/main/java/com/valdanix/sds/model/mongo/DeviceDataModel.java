/*
 * Maps one device reading to the device_data MongoDB collection, storing each property under a
 * snake_case name from Dfc rather than its Java name. It holds the device id and type, a factor
 * code, the original and corrected value as strings, and creation and last-modify times as Long
 * values. Access is through plain getters and setters.
 */
package com.valdanix.sds.model.mongo;

import java.io.Serializable;

import javax.persistence.Id;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = DeviceDataModel.COLLECTION_NAME)
public class DeviceDataModel implements Serializable {

    public static final String COLLECTION_NAME = "device_data";

    public static final String TIME_INDEX = "idx_time";

    public static final String DEVICE_TIME_INDEX = "idx_device_time";

    public static final String DEVICE_FACTOR_TIME_INDEX = "idx_device_factor_time";

    /**
     * Spring Data MongoDB maps a property named id to the _id field.
     */
    @Id
    private String id;

    @Field(Dfc.DEVICE_ID)
    private String deviceId;

    @Field(Dfc.DEVICE_TYPE)
    private String deviceType;

    /**
     * 产生时间
     */
    @Field(Dfc.CREATE_DATETIME)
    private Long createDatetime;

    @Field(Dfc.FACTOR_CODE)
    private String factorCode;

    /**
     * Stored as text, like correctValue.
     */
    @Field(Dfc.ORIGINAL_VALUE)
    private String originalValue;

    @Field(Dfc.CORRECT_VALUE)
    private String correctValue;

    /**
     * 最后更新时间.
     */
    @Field(Dfc.LAST_MODIFY_DATETIME)
    private Long lastModifyDatetime;
    
    /**
     * Only constructor; all state is set through setters.
     */
    public DeviceDataModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
