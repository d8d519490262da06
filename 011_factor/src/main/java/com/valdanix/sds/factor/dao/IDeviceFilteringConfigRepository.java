/*
 * Data access for filtering configuration rows, with one lookup returning a single row for a
 * device code.
 */
package com.valdanix.sds.factor.dao;

import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;
import com.valdanix.util.jpa.BaseRepository;

public interface IDeviceFilteringConfigRepository extends BaseRepository<DeviceFilteringConfigModel, Long> {
    public DeviceFilteringConfigModel findFirstByDeviceCode(String deviceCode);
}
