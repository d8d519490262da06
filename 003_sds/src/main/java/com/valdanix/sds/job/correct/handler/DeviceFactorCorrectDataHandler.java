/*
 * Link in a chain of handlers for corrected device factor data. Each link runs its own job for the
 * given device code, device type, factor code and time, then passes the same four arguments to the
 * handler returned by getNextHandler. The chain ends at the first link with no next handler.
 */
package com.valdanix.sds.job.correct.handler;

import com.valdanix.sds.job.statistics.AbstractDeviceFactorDataJob;

import java.util.Date;

/**
 * 数据更新处理者
 */
public class DeviceFactorCorrectDataHandler extends AbstractHandler implements Handler {

    private AbstractDeviceFactorDataJob deviceFactorDataJob;

    /**
     * Leaves the job null, so setDeviceFactorDataJob must be called before any data is dealt, or
     * the job call throws NullPointerException.
     */
    public DeviceFactorCorrectDataHandler() {

    }

    public DeviceFactorCorrectDataHandler(AbstractDeviceFactorDataJob deviceFactorDataJob) {
        this.deviceFactorDataJob = deviceFactorDataJob;
    }

    /**
     * 处理更新数据
     */
    @Override
    public void dealDeviceFactorCorrectData(String deviceCode, String deviceType, String factorCode, Date datetime) {

        // Runs before forwarding, so an exception from this job stops the chain and later handlers
        // never run.
        deviceFactorDataJob.excuteJob(deviceCode, deviceType, factorCode, datetime);

        Handler nextHandler = getNextHandler();

        if (null != nextHandler){
            nextHandler.dealDeviceFactorCorrectData(deviceCode, deviceType, factorCode, datetime);
        }

    }

    public AbstractDeviceFactorDataJob getDeviceFactorDataJob() {
        return deviceFactorDataJob;
    }

    public void setDeviceFactorDataJob(AbstractDeviceFactorDataJob deviceFactorDataJob) {
        this.deviceFactorDataJob = deviceFactorDataJob;
    }
}
