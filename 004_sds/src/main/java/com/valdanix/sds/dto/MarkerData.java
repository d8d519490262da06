/*
 * Marker-based paging state shared by paged responses: an opaque marker for the next request and a
 * flag for whether another page exists.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class MarkerData implements Serializable {
    @Schema(title = "分页标志")
    private String marker;

    /**
     * Defaults to false when never set, so the response reads as the last page.
     */
    @Schema(title = "是否有下一页")
    private boolean hasNext;

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    @Override
    public String toString() {
        return "MarkerData{" +
                "marker='" + marker + '\'' +
                ", hasNext=" + hasNext +
                '}';
    }
}
