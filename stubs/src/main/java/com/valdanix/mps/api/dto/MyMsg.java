// Replacement of the MPS system's API class MyMsg, written from its callers in SDS.
package com.valdanix.mps.api.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A message put on the MPS push queue.
 */
public class MyMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceDeviceType;
    private String sourceDeviceId;
    private String tag;
    private Map<String, Object> params;

    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public void setSourceDeviceType(String sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
