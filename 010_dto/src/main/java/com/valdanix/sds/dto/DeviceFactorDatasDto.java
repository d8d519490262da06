package com.valdanix.sds.dto;

import java.util.List;

/**
 * The factor values one device reported at one time. The list is stored as given and is null
 * until set.
 */
public class DeviceFactorDatasDto {

    private String deviceId;
    private Long time;
    private Long occurTime;
    private List<FactorValueDto> dataList;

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

    public List<FactorValueDto> getDataList() {
        return dataList;
    }

    public void setDataList(List<FactorValueDto> dataList) {
        this.dataList = dataList;
    }
}
