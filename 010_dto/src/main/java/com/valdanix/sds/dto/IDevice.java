/*
 * Get and set access to a string device ID for implementing types.
 */
package com.valdanix.sds.dto;

public interface IDevice {
    String getDeviceId();

    void setDeviceId(String deviceId);
}
