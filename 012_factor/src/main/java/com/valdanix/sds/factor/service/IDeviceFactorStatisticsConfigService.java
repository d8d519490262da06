/*
 * Contract for a device's factor statistics configuration. Configurations are saved or deleted one
 * at a time or in batches as DTOs. A single lookup by device id and factor code returns the
 * persistence model rather than a DTO.
 */
package com.valdanix.sds.factor.service;

import com.valdanix.sds.dto.DeviceFactorStatisticsConfigDto;
import com.valdanix.sds.factor.model.DeviceFactorStatisticsConfigModel;

import java.util.List;

public interface IDeviceFactorStatisticsConfigService {
    void save(DeviceFactorStatisticsConfigDto config);

    void saveBatch(List<DeviceFactorStatisticsConfigDto> configs);

    void delete(DeviceFactorStatisticsConfigDto config);

    void deleteBatch(List<DeviceFactorStatisticsConfigDto> configs);

    DeviceFactorStatisticsConfigModel findByDeviceIdAndFactorCode(String deviceId, String factorCode);
}
