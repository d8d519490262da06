/*
 * Event naming a device and an integer span type whose statistics are ready, timestamped at
 * creation in epoch milliseconds; unlike the raw-data event, every field here also has a setter.
 */
package com.valdanix.sds.event;

/**
 * 因子统计数据已准备完毕事件
 *
 */
public class StatisticsDataPreparedEvent {

    String deviceId;
    /**
     * A plain int with no range check in this class.
     */
    int spanType;
    long timestamp = System.currentTimeMillis();

    public StatisticsDataPreparedEvent(String deviceId, int spanType) {
        this.deviceId = deviceId;
        this.spanType = spanType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getSpanType() {
        return spanType;
    }

    public void setSpanType(int spanType) {
        this.spanType = spanType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the creation time taken from System.currentTimeMillis().
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
