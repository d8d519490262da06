/*
 * Serializable holder for a list of device factors and a flag that says whether to continue after
 * a failure; it only stores and returns these two values.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;
import java.util.List;

public class DeviceFactors implements Serializable{

    private List<DeviceFactor> deviceFactorList;
    /**
     * A nullable Boolean, so readers must handle the unset case as well as true and false.
     */
    private Boolean isContinueIfFailure;

    public List<DeviceFactor> getDeviceFactorList() {
        return deviceFactorList;
    }

    public void setDeviceFactorList(List<DeviceFactor> deviceFactorList) {
        this.deviceFactorList = deviceFactorList;
    }

    public Boolean getIsContinueIfFailure() {
        return isContinueIfFailure;
    }

    public void setIsContinueIfFailure(Boolean isContinueIfFailure) {
        this.isContinueIfFailure = isContinueIfFailure;
    }
}
