/*
 * Single-method contract that DeviceFactorDataListener calls with each incoming factor data event.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.listener.DeviceFactorDatasDtoEvent;

public interface IDeviceFactorDataProcessService {

    /**
     * 处理
     *
     * @param event
     */
    void process(
            DeviceFactorDatasDtoEvent event);
}
