/*
 * Accepts incoming device readings, cleans each batch in place, then publishes a
 * DeviceFactorsEvent so that listeners do the processing. Both entry points share beforeSave.
 * Cleaning runs before publishing, so listeners receive lists that already have timestamps filled
 * in and far-future readings dropped.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.listener.DeviceFactorsEvent;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class DeviceFactorDataService {

    private Logger logger = LoggerFactory.getLogger(DeviceFactorDataService.class);

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    public Result<?> saveDeviceFactorsData(DeviceFactorsData deviceFactorsData) {
        //1. 数据预处理
        beforeSave(deviceFactorsData);

        //2. 处理数据
        eventPublisher.publishEvent(new DeviceFactorsEvent(Collections.singletonList(deviceFactorsData)));
        return Result.newSuccess();
    }

    public void save(List<DeviceFactorsData> dataList) {
        //1. 数据预处理
        dataList.forEach(n -> beforeSave(n));
        //2. 处理数据
        eventPublisher.publishEvent(new DeviceFactorsEvent(dataList));
    }

    private void beforeSave(DeviceFactorsData deviceFactorsData) {
        // An iterator is used so readings can be removed during traversal without
        // ConcurrentModificationException. The caller's list is changed in place, so it must
        // support remove.
        Iterator<DeviceFactorData> iterator = deviceFactorsData.getDeviceFactorDataList().iterator();
        while (iterator.hasNext()) {
            DeviceFactorData deviceFactorData = iterator.next();

            // A missing or zero time is stamped with the current time, and the future check is
            // skipped for that reading.
            if (deviceFactorData.getAcquisitionDatetime() == null || deviceFactorData.getAcquisitionDatetime() == 0) {
                deviceFactorData.setAcquisitionDatetime(System.currentTimeMillis());
                continue;
            };
            // Only readings more than 8 hours (28,800,000 ms) ahead of now are dropped. One at
            // now+9h is removed, one at exactly now+8h is kept, and past readings of any age stay.
            if(deviceFactorData.getAcquisitionDatetime()  - System.currentTimeMillis() > 8 * 60 * 60 * 1000) { //数据的时间超过当前8个小时
                iterator.remove();
            }
        }
    }

}
