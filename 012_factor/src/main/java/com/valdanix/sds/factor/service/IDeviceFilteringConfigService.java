/*
 * Contract that loads and saves a device's filtering configuration and builds an IFilter for one
 * factor on a device.
 */
package com.valdanix.sds.factor.service;

import com.valdanix.sds.factor.filtering.IFilter;
import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;

public interface IDeviceFilteringConfigService {

    DeviceFilteringConfigModel getByDeviceId(String deviceId);

    void save(DeviceFilteringConfigModel deviceFilteringConfigModel);

    /**
     * The factor code comes first and the device second, the reverse of the device-first order
     * used by getByDeviceId.
     */
    IFilter getFilter(String factorCode, String device);
}
