/*
 * Spring Data repository for device filtering configurations, registered under its own bean name.
 * findFirstByDeviceCode returns one match for a device code, or null.
 */
package com.valdanix.sds.dao.normal;

import org.springframework.stereotype.Repository;
import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;
import com.valdanix.util.jpa.BaseRepository;

@Repository("normalDeviceFilteringConfigRepository")
public interface IDeviceFilteringConfigRepository extends BaseRepository<DeviceFilteringConfigModel, Long> {
    DeviceFilteringConfigModel findFirstByDeviceCode(String deviceCode);
}
