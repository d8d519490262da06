/*
 * Event naming a device and the factor ids whose raw data is ready, stamped at creation with the
 * current time in epoch milliseconds.
 */
package com.valdanix.sds.event;

import java.util.List;

/**
 * 设备因子原始数据已准备完毕事件
 *
 */
public class RawDataPreparedEvent {

    String deviceId;
    List<String> factorIds;
    /**
     * Records when the event was built, not when the data was measured.
     */
    long timestamp = System.currentTimeMillis();

    public RawDataPreparedEvent(String deviceId, List<String> factorIds) {
        this.deviceId = deviceId;
        this.factorIds = factorIds;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getFactorIds() {
        return factorIds;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
