/*
 * Serializable per-device switch that says whether statistics are kept for one factor code, with
 * creation and last-modified times held as Long values. enableStatistics starts as true here, the
 * opposite of DeviceFactor's default of false, so a newly built instance counts as enabled.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;

public class DeviceFactorStatisticsConfigDto implements Serializable {

	private String factorCode;
	private String deviceId;
	private Long createDatetime;
	private Long lastModifyDatetime;
	private Boolean enableStatistics = true;

	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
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

	public Boolean getEnableStatistics() {
		return enableStatistics;
	}

	/**
	 * Accepts null, which replaces the true default.
	 */
	public void setEnableStatistics(Boolean enableStatistics) {
		this.enableStatistics = enableStatistics;
	}
}
