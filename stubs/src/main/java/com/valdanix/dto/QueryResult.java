// Replacement of the maker's shared library class com.valdanix.dto.QueryResult, written from its callers in SDS.
package com.valdanix.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a query: the items of the page and the total number of rows matched.
 */
public class QueryResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> items;

    private long rowCount;

    public QueryResult() {
    }

    public QueryResult(List<T> items, long rowCount) {
        this.items = items;
        this.rowCount = rowCount;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }
}
