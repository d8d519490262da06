/*
 * Groups a list of time-stamped factor values under one device ID; setDataList stores the given
 * list reference and getDataList returns that same reference without copying.
 */
package com.valdanix.sds.dto;

import java.util.List;

public class FactorDatasDto {
    private String deviceId;
    private List<FactorValueTimeDto> dataList;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<FactorValueTimeDto> getDataList() {
        return dataList;
    }

    public void setDataList(List<FactorValueTimeDto> dataList) {
        this.dataList = dataList;
    }
}
