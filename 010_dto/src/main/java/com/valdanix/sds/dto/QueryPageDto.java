/*
 * Mutable request holder for a device paging query: the device ids to match, a sort field and
 * direction given as free strings, and a page index and size.
 */
package com.valdanix.sds.dto;

import java.util.List;

/**
 * Paging query over devices; pageIndex counts from 0.
 */
public class QueryPageDto {

    private List<String> deviceIds;
    private String sortField;
    private String sortDirection;
    /**
     * An Integer, so it is null when the caller omits it. With a 0-based index and a page size of
     * 20, page 0 covers rows 0 to 19 and page 2 covers rows 40 to 59.
     */
    private Integer pageIndex;
    private Integer pageSize;

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
