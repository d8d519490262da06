package com.valdanix.sds.model.sharding;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps one row of table device_data, the raw device data of the MyCat (sharded) store; the
 * statistics tables device_data_30 etc. have the same columns.
 */
@Entity
@Table(name = "device_data")
public class DeviceDataModel implements Serializable {

    /**
     * The persistence provider chooses the generation strategy. The primitive long reads as 0
     * until a value is assigned on persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "device_type")
    private String deviceType;

    @Column(name = "create_datetime")
    private Date createDatetime;

    @Column(name = "factor_code")
    private String factorCode;

    /**
     * Primitive int, so a row whose factor_type is NULL cannot be loaded into this field, and a
     * new entity writes 0 if the field is never set.
     */
    @Column(name = "factor_type")
    private int factorType;

    /**
     * Values are kept as text. original_value and correct_value are separate columns, so setting a
     * corrected value leaves the stored original untouched.
     */
    @Column(name = "original_value")
    private String originalValue;

    @Column(name = "correct_value")
    private String correctValue;

    @Column(name = "last_modify_datetime")
    private Date lastModifyDatetime;

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the createDatetime
     */
    public Date getCreateDatetime() {
        return createDatetime;
    }

    /**
     * @param createDatetime the createDatetime to set
     */
    public void setCreateDatetime(Date createDatetime) {
        this.createDatetime = createDatetime;
    }

    /**
     * @return the factorCode
     */
    public String getFactorCode() {
        return factorCode;
    }

    /**
     * @param factorCode the factorCode to set
     */
    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    /**
     * @return the factorType
     */
    public int getFactorType() {
        return factorType;
    }

    /**
     * @param factorType the factorType to set
     */
    public void setFactorType(int factorType) {
        this.factorType = factorType;
    }

    /**
     * @return the originalValue
     */
    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * @param originalValue the originalValue to set
     */
    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    /**
     * @return the correctValue
     */
    public String getCorrectValue() {
        return correctValue;
    }

    /**
     * @param correctValue the correctValue to set
     */
    public void setCorrectValue(String correctValue) {
        this.correctValue = correctValue;
    }

    /**
     * @return the lastModifyDatetime
     */
    public Date getLastModifyDatetime() {
        return lastModifyDatetime;
    }

    /**
     * @param lastModifyDatetime the lastModifyDatetime to set
     */
    public void setLastModifyDatetime(Date lastModifyDatetime) {
        this.lastModifyDatetime = lastModifyDatetime;
    }

}
