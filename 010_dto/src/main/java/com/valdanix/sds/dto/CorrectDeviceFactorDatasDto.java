package com.valdanix.sds.dto;

import java.util.List;

/**
 * The factor values of one device at one time, each with its corrected value. The list is stored
 * as given and is null until set.
 */
public class CorrectDeviceFactorDatasDto {

    private String deviceId;
    private Long time;
    private Long occurTime;
    private List<CorrectFactorValueDto> dataList;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
    }

    public List<CorrectFactorValueDto> getDataList() {
        return dataList;
    }

    public void setDataList(List<CorrectFactorValueDto> dataList) {
        this.dataList = dataList;
    }
}
