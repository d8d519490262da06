package com.valdanix.sds.dto;

import java.util.List;

/**
 * One page of per-device summary groups with the total number of datetimes.
 */
public class DeviceSummaryGroupPageData {

    private List<DeviceSummaryGroupData> data;
    private Long count;

    public List<DeviceSummaryGroupData> getData() {
        return data;
    }

    public void setData(List<DeviceSummaryGroupData> data) {
        this.data = data;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
