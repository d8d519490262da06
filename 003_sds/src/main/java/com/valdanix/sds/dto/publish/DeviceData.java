/*
 * Holds one device id with its published list of factor data; it only stores and returns the two
 * fields.
 */
package com.valdanix.sds.dto.publish;

import java.util.List;

/**
 * @descrption: 设备数据
 */
public class DeviceData {

    //设备id
    private String deviceId;

    //数据
    private List<FactorData> dataList;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<FactorData> getDataList() {
        return dataList;
    }

    public void setDataList(List<FactorData> dataList) {
        this.dataList = dataList;
    }
}
