/*
 * Adds a device id to the timed factor value, so one object carries device, time, code, name and
 * value; the device id accessors are what satisfy IDevice.
 */
package com.valdanix.sds.dto;

/**
 * A factor value of one device at a time.
 */
public class DeviceFactorValueTimeDto extends FactorValueTimeDto implements IDevice {

    private String deviceId;

    public DeviceFactorValueTimeDto() {
    }

    public DeviceFactorValueTimeDto(String deviceId, Long time, String code, String name, Object value) {
        super(time, code, name, value);
        this.deviceId = deviceId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
