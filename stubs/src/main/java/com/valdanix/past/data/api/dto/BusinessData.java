// Replacement of the past-data system's API class BusinessData, written from its callers in SDS.
package com.valdanix.past.data.api.dto;

import java.io.Serializable;

/**
 * A device's data time that the past-data system reprocesses from.
 */
public class BusinessData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceType;
    private String deviceCode;
    private String type;
    private Long timestamp;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
