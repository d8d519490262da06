/*
 * Prepares device factor data and hands it to Spring listeners as a DeviceFactorsEvent instead of
 * storing it here. Both entry points first run beforeSave on each item, which fills a missing
 * acquisition time with the current time and drops readings more than eight hours in the future,
 * then publish one event holding every item.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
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

        logger.trace("saveDeviceFactorsData received message : " + JSON.toJSONString(deviceFactorsData));
        beforeSave(deviceFactorsData);

        //发布保存事件
        eventPublisher.publishEvent(new DeviceFactorsEvent(Collections.singletonList(deviceFactorsData)));

        return Result.newSuccess();
    }


    public void save(List<DeviceFactorsData> deviceFactorsDataList) {
        // Items are edited in place; one whose readings were all removed is still published with
        // an empty list.
        deviceFactorsDataList.forEach(n-> this.beforeSave(n));
        eventPublisher.publishEvent(new DeviceFactorsEvent(deviceFactorsDataList));
    }

    /**
     * 保存前对数据进行处理
     *
     * @param deviceFactorsData
     */
    private void beforeSave(DeviceFactorsData deviceFactorsData) {
        Iterator<DeviceFactorData> iterator = deviceFactorsData.getDeviceFactorDataList().iterator();
        while (iterator.hasNext()) {
            DeviceFactorData deviceFactorData = iterator.next();

            // 采集时间为空时使用系统时间
            if (deviceFactorData.getAcquisitionDatetime() == null || deviceFactorData.getAcquisitionDatetime() == 0) {
                deviceFactorData.setAcquisitionDatetime(System.currentTimeMillis());
                // 采集时间大于当前时间8小时, 丢掉数据
            } else if (deviceFactorData.getAcquisitionDatetime() - System.currentTimeMillis() > 28800000) {
                iterator.remove();
            }
        }
    }

}
