package com.valdanix.sds.dao;

import org.springframework.stereotype.Repository;
import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;
import com.valdanix.util.jpa.BaseRepository;

/**
 * 数采设备过滤配置 dao
 */
@Repository("sdsDeviceFilteringConfigRepository")
public interface IDeviceFilteringConfigRepository extends BaseRepository<DeviceFilteringConfigModel, Long> {

    /**
     * 根据设备ID，查询配置(返回多个中的第一个)
     *
     * @param deviceId 设备id
     * @return DeviceFilteringConfigModel
     */
    DeviceFilteringConfigModel findFirstByDeviceCode(String deviceId);
}
