/*
 * Carries one device's per-factor summary records as a response body, with titles for the OpenAPI
 * schema.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class DeviceSummaryGroupData {

    @Schema(title = "设备编码")
    private String deviceId;

    @Schema(title = "因子汇总数据")
    private List<SummaryData> data;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<SummaryData> getData() {
        return data;
    }

    public void setData(List<SummaryData> data) {
        this.data = data;
    }

    /**
     * Creates the list lazily on the first add, so data stays null until something is added and
     * getData can return null for an empty group.
     */
    public void addSummaryData(SummaryData summaryData) {
        if (data == null)
            data = new ArrayList<>();
        data.add(summaryData);
    }
}
