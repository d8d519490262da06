/*
 * Stores per-device statistics switches keyed by device id and factor code, with upsert and delete
 * for one item or a list, plus a direct lookup. Every public method runs in the class-level
 * transaction, which rolls back on any Exception. A failure partway through a batch therefore
 * undoes the earlier items of that batch.
 */
package com.valdanix.sds.factor.service.impl;

import com.valdanix.sds.dto.DeviceFactorStatisticsConfigDto;
import com.valdanix.sds.factor.dao.IDeviceFactorStatisticsConfigDao;
import com.valdanix.sds.factor.model.DeviceFactorStatisticsConfigModel;
import com.valdanix.sds.factor.service.IDeviceFactorStatisticsConfigService;

import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Transactional(rollbackOn = Exception.class)
public class DeviceFactorStatisticsConfigServiceImpl implements IDeviceFactorStatisticsConfigService {

    @Autowired
    private IDeviceFactorStatisticsConfigDao dao;

    /**
     * Upsert: an existing row keeps its create time and gets only a new modify time and flag. A
     * new row is created with both keys and its create time set.
     */
    @Override
    public void save(DeviceFactorStatisticsConfigDto dto) {
        DeviceFactorStatisticsConfigModel data = dao.findByDeviceIdAndFactorCode(dto.getDeviceId(), dto.getFactorCode());
        if (data == null) {
            data = new DeviceFactorStatisticsConfigModel();
            data.setDeviceId(dto.getDeviceId());
            data.setFactorCode(dto.getFactorCode());
            data.setCreateDatetime(new Date());
        }
        data.setLastModifyDatetime(new Date());
        data.setEnableStatistics(dto.getEnableStatistics());
        dao.save(data);
    }

    /**
     * save is called directly on this, inside the transaction already open for saveBatch.
     */
    @Override
    public void saveBatch(List<DeviceFactorStatisticsConfigDto> dtos) {
        dtos.forEach(this::save);
    }

    @Override
    public void delete(DeviceFactorStatisticsConfigDto dto) {
        dao.deleteByDeviceIdAndFactorCode(dto.getDeviceId(), dto.getFactorCode());
    }

    @Override
    public void deleteBatch(List<DeviceFactorStatisticsConfigDto> dtos) {
        dtos.forEach(this::delete);
    }

    @Override
    public DeviceFactorStatisticsConfigModel findByDeviceIdAndFactorCode(String deviceId, String factorCode) {
        return dao.findByDeviceIdAndFactorCode(deviceId, factorCode);
    }
}
