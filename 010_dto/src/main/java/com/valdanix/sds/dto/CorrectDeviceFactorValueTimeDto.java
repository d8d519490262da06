/*
 * Adds a corrected value, held as an untyped Object, to the time-stamped device factor DTO it
 * extends, and exposes it through ICorrect so corrected entries can be read the same way as
 * CorrectFactorValueDto.
 */
package com.valdanix.sds.dto;

public class CorrectDeviceFactorValueTimeDto extends DeviceFactorValueTimeDto implements ICorrect {

    private Object correctValue;

    public CorrectDeviceFactorValueTimeDto() {
    }

    public CorrectDeviceFactorValueTimeDto(String deviceId, Long time, String code, String name,
            Object value, Object correctValue) {
        super(deviceId, time, code, name, value);
        this.correctValue = correctValue;
    }

    @Override
    public Object getCorrectValue() {
        return correctValue;
    }

    @Override
    public void setCorrectValue(Object correctValue) {
        this.correctValue = correctValue;
    }
}
