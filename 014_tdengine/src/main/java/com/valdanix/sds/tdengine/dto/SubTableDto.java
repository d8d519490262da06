package com.valdanix.sds.tdengine.dto;

/**
 * A sub-table of the super table, named by its tags: device id and factor code.
 */
public class SubTableDto {

    private String deviceId;

    private String code;

    public SubTableDto(String deviceId, String code) {
        this.deviceId = deviceId;
        this.code = code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCode() {
        return code;
    }
}
