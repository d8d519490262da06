/*
 * Marker-paged response that holds summary records grouped into inner lists, one list per group,
 * plus the inherited marker and next-page flag.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class SummaryGroupData extends MarkerData {

    @Schema(title = "分组数据")
    private List<List<SummaryData>> data;

    public List<List<SummaryData>> getData() {
        return data;
    }

    public void setData(List<List<SummaryData>> data) {
        this.data = data;
    }

    /**
     * The total entry prints the same list as data.
     */
    @Override
    public String toString() {
        return "SummaryGroupData{" +
                "total=" + getData() +
                ", marker='" + getMarker() + '\'' +
                ", hasNext=" + isHasNext() +
                ", data=" + data +
                '}';
    }
}
