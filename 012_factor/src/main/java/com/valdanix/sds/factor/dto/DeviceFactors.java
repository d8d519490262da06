/*
 * Serializable carrier for a list of device factors plus a flag saying whether processing
 * continues after a failure.
 */
package com.valdanix.sds.factor.dto;

import com.valdanix.sds.dto.DeviceFactor;

import java.io.Serializable;
import java.util.List;

/**
 * 设备指标实体
 */
public class DeviceFactors implements Serializable {

    private List<DeviceFactor> deviceFactorList;

    /**
     * 失败时是否继续
     */
    private Boolean isContinueIfFailure;

    public List<DeviceFactor> getDeviceFactorList() {
        return deviceFactorList;
    }

    public void setDeviceFactorList(List<DeviceFactor> deviceFactorList) {
        this.deviceFactorList = deviceFactorList;
    }

    /**
     * The flag is a boxed Boolean, so it is null when never set and must be checked before
     * unboxing.
     */
    public Boolean getIsContinueIfFailure() {
        return isContinueIfFailure;
    }

    public void setIsContinueIfFailure(Boolean isContinueIfFailure) {
        this.isContinueIfFailure = isContinueIfFailure;
    }
}
