/*
 * Holds one acquired reading of a device factor: which device and factor it is, when it was
 * acquired, its raw value and a numeric corrected value, plus an id and a creation date. The
 * four-argument constructor fills only device ID, factor code, raw value and acquisition time, so
 * type, device code, factor name, corrected value, id and creation date stay null until their
 * setters are called.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 设备属性数据
 */
public class DeviceFactorData implements Serializable {
    /**
     * Neither constructor sets this, so it is null until setId is called.
     */
    private String id;

    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 设备类型
     */
    private String deviceType;
    /**
     * 设备编码
     */
    private String deviceCode;
    /**
     * 采集时间
     */
    private Long acquisitionDatetime;

    /**
     * 设备属性code
     */
    private String deviceFactorCode;
    /**
     * 设备属性名称
     */
    private String deviceFactorName;
    /**
     * 设备属性的原始值
     */
    private Object deviceFactorValue;
    /**
     * 设备属性订正后的值
     */
    private Double correctedFactorValue;
    /**
     * 创建时间
     */
    private Date createDate;

    /**
     * Leaves every field null, so each must be filled through its setter.
     */
    public DeviceFactorData() {
    }

    public DeviceFactorData(String deviceId, String deviceFactorCode, Object deviceFactorValue,
            Long acquisitionDatetime) {
        this.deviceId = deviceId;
        this.deviceFactorCode = deviceFactorCode;
        this.deviceFactorValue = deviceFactorValue;
        // acquisitionDatetime is kept as a Long, unlike createDate, which is a Date, so the two
        // time fields need different handling when compared or formatted.
        this.acquisitionDatetime = acquisitionDatetime;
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

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public Long getAcquisitionDatetime() {
        return acquisitionDatetime;
    }

    public void setAcquisitionDatetime(Long acquisitionDatetime) {
        this.acquisitionDatetime = acquisitionDatetime;
    }

    public String getDeviceFactorCode() {
        return deviceFactorCode;
    }

    public void setDeviceFactorCode(String deviceFactorCode) {
        this.deviceFactorCode = deviceFactorCode;
    }

    public String getDeviceFactorName() {
        return deviceFactorName;
    }

    public void setDeviceFactorName(String deviceFactorName) {
        this.deviceFactorName = deviceFactorName;
    }

    public Object getDeviceFactorValue() {
        return deviceFactorValue;
    }

    public void setDeviceFactorValue(Object deviceFactorValue) {
        this.deviceFactorValue = deviceFactorValue;
    }

    public Double getCorrectedFactorValue() {
        return correctedFactorValue;
    }

    /**
     * The corrected value is typed Double while the raw deviceFactorValue is an untyped Object, so
     * a raw value has to be converted before it can be compared with this one or copied here.
     */
    public void setCorrectedFactorValue(Double correctedFactorValue) {
        this.correctedFactorValue = correctedFactorValue;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public String toString() {
        // Prints only device ID, acquisition time, factor code, factor name and raw value; id,
        // device type, device code, corrected value and creation date are left out of the text.
        return "DeviceFactorData{" +
                "deviceId='" + deviceId + '\'' +
                ", acquisitionDatetime=" + acquisitionDatetime +
                ", deviceFactorCode='" + deviceFactorCode + '\'' +
                ", deviceFactorName='" + deviceFactorName + '\'' +
                ", deviceFactorValue=" + deviceFactorValue +
                '}';
    }
}
