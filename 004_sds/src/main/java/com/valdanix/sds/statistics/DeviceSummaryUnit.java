/*
 * Holds one summary job for a single device, factor and time interval, and is the payload carried
 * through the delay queues. nextIntervalUnit builds the job for the following interval in a chain,
 * and getDelaySecond tells the queue how long to hold a job before it runs.
 */
package com.valdanix.sds.statistics;

import com.valdanix.sds.api.constant.TimeIntervalType;

import java.io.Serializable;

public class DeviceSummaryUnit implements Serializable {
    // 设备id
    private String deviceId;
    // 因子编码
    private String factorCode;
    // 时间点
    private Long time;
    // 时间间隔
    private int timeInterval;

    // 业务数据，数据汇总任务id
    private String taskId;

    public DeviceSummaryUnit(String deviceId, String factorCode, Long time, int timeInterval) {
        this.deviceId = deviceId;
        this.factorCode = factorCode;
        this.time = time;
        this.timeInterval = timeInterval;
    }

    public DeviceSummaryUnit(String deviceId, String factorCode, Long time, int timeInterval,String taskId){
        this(deviceId,factorCode,time,timeInterval);
        this.taskId = taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * A null result means there is no next interval, and StatisticsDelayTask reads that as the end
     * of the chain. The new unit's time is normalised by nextInterval.getStartTime, and taskId is
     * not carried over.
     */
    public DeviceSummaryUnit nextIntervalUnit(TimeIntervalType nextInterval) {
        if (nextInterval == null) {
            return null;
        }
        long nextIntervalTime = nextInterval.getStartTime(time);
        return new DeviceSummaryUnit(deviceId, factorCode, nextIntervalTime, nextInterval.getValue());
    }

    /**
     * 获取任务在队列中的延后时间
     *
     * @return 延迟时间
     */
    public int getDelaySecond() {
        // 获取当前时间间隔类型
        TimeIntervalType thisType = TimeIntervalType.getType(timeInterval);
        // 获取当前时间间隔下下一个间隔开始时间
        Long nextStartTime = thisType.getNextStartTime(time);
        // 获取与当前时间差 （单位：秒）
        long between = (nextStartTime - System.currentTimeMillis()) / 1000;
        // Each type adds a fixed extra wait on top of the remaining seconds. For HOUR with 60
        // seconds left this returns 70, and once nextStartTime has passed it returns just 10;
        // types not listed get 30.
        switch (thisType) {
            case HOUR:
                return between < 0 ? 10 : 10 + new Long(between).intValue();
            case DAY:
                return between < 0 ? 20 : 20 + new Long(between).intValue();
            case MONTH:
                return between < 0 ? 40 : 40 + new Long(between).intValue();
            case YEAR:
                return between < 0 ? 60 : 60 + new Long(between).intValue();
            default:
                return 30;
        }
    }
}
