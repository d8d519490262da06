/*
 * Count-paged response of grouped summary records. Groups are appended one inner list at a time,
 * and count holds whatever total the caller supplies; it is never derived from the list.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedList;
import java.util.List;

public class SummaryGroupPageData {

    @Schema(title = "分组数据")
    private List<List<SummaryData>> data;

    @Schema(title = "总数量")
    private Long count;

    public SummaryGroupPageData(List<List<SummaryData>> data, Long count) {
        this.data = data;
        this.count = count;
    }

    public SummaryGroupPageData() {
    }

    public List<List<SummaryData>> getData() {
        return data;
    }

    public void setData(List<List<SummaryData>> data) {
        this.data = data;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    /**
     * Creates a LinkedList on first use, so data stays null until the first group is added;
     * setData can replace it with any list.
     */
    public void addGroupData(List<SummaryData> summaryData) {
        if (data == null)
            data = new LinkedList<>();
        data.add(summaryData);
    }

    @Override
    public String toString() {
        return "SummaryGroupData{" +
                "total=" + getData() +
                ", count='" + getCount() + '\'' +
                ", data=" + data +
                '}';
    }
}
