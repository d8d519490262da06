package com.valdanix.sds.dto;

import java.io.Serializable;

/**
 * Mutable holder for one factor value of one device, with a getter and setter for each field; no
 * serialVersionUID is declared, so Java computes one from the class shape.
 */
public class DeviceFactorData implements Serializable {
	private String deviceId;
	
	private String deviceType;
	
	private String deviceFactorCode;
	
	private String deviceFactorName;
	
	/**
	 * Typed as Object, so readers must check or cast the runtime type before using it as a number
	 * or text.
	 */
	private Object deviceFactorValue;

	/**
	 * Stays 0 until the setter is called, since neither constructor assigns it.
	 */
	private long acquisitionDatetime; //获取时间
	
	public DeviceFactorData() {
		
	}
	
	/**
	 * The value comes first, before the identifiers; deviceFactorName is left null and
	 * acquisitionDatetime 0.
	 */
	public DeviceFactorData(Object deviceFactorValue, String deviceId,
			String deviceType, String deviceFactorCode) {
		super();
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.deviceFactorCode = deviceFactorCode;
		this.deviceFactorValue = deviceFactorValue;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public long getAcquisitionDatetime() {
		return acquisitionDatetime;
	}

	public void setAcquisitionDatetime(long acquisitionDatetime) {
		this.acquisitionDatetime = acquisitionDatetime;
	}
}
