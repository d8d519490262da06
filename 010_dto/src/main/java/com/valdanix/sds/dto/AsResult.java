package com.valdanix.sds.dto;

import java.util.List;

/**
 * One page of items with the total row count, the number of pages, the 1-based page number and
 * whether it is the first or the last page.
 */
public class AsResult<T> {

    private List<T> items;
    private long rowCount;
    private int pages;
    private int pageNo;
    private boolean last;
    private boolean first;

    public AsResult(List<T> items, long rowCount, int pages, int pageNo, boolean last, boolean first) {
        this.items = items;
        this.rowCount = rowCount;
        this.pages = pages;
        this.pageNo = pageNo;
        this.last = last;
        this.first = first;
    }

    public List<T> getItems() {
        return items;
    }

    public long getRowCount() {
        return rowCount;
    }

    public int getPages() {
        return pages;
    }

    public int getPageNo() {
        return pageNo;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isFirst() {
        return first;
    }
}
