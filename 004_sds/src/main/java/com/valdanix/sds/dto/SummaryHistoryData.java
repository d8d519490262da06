/*
 * Marker-paged response that holds a flat list of time-stamped summary values and inherits the
 * marker and next-page flag.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class SummaryHistoryData extends MarkerData {

    @Schema(title = "数据")
    List<SummaryTimeValue> data;

    public List<SummaryTimeValue> getData() {
        return data;
    }

    public void setData(List<SummaryTimeValue> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SummaryHistoryData{" +
                "total=" + getData() +
                ", marker='" + getMarker() + '\'' +
                ", hasNext=" + isHasNext() +
                ", data=" + data +
                '}';
    }

}
