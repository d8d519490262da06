/*
 * Republishes a device's stored factor history for a time range. It reads the history page by page
 * in ascending time, groups each page through DeviceFactorDataUtil.group into time-ordered DTOs
 * per key, and publishes each DTO with MsgPublishService. A failed publish is logged along with
 * its data as JSON, and the loop goes on to the rest.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;
import com.valdanix.sds.service.MsgPublishService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RePushService {
    private final Logger logger = LoggerFactory.getLogger(RePushService.class);

    @Autowired
    private IDeviceFactorDataReadProxy dataReadService;
    @Autowired
    private MsgPublishService msgPublishService;

    public void rePushData(String deviceId, Long startTime, Long endTime) {
        String sort = "asc";
        Integer pageNo = 1;
        Integer pageSize = 2000;
        while (true) {
            QueryResult<DeviceFactorValueTimeDto> dataPage = dataReadService.getHistoryDeviceFactorDataPage(deviceId, startTime, endTime, sort, pageNo, pageSize);
            List<DeviceFactorValueTimeDto> dataList = dataPage.getItems();
            Map<String, TreeMap<Long, DeviceFactorDatasDto>> deviceMap = DeviceFactorDataUtil.group(dataList);
            for (Map.Entry<String, TreeMap<Long, DeviceFactorDatasDto>> deviceEntry : deviceMap.entrySet()) {
                for (Map.Entry<Long, DeviceFactorDatasDto> timeEntry : deviceEntry.getValue().entrySet()) {
                    try {
                        msgPublishService.publish(timeEntry.getValue());
                    } catch (Exception e) {
                        logger.error("Exception on publishing to kafka. data: " + JSON.toJSONString(timeEntry.getValue()), e);
                    }
                }
            }

            // A page shorter than pageSize ends the loop. With 4500 rows the pages hold 2000, 2000
            // and 500, so it stops after the third. With exactly 4000 rows a fourth query comes
            // back empty, and its empty grouping publishes nothing.
            if (dataPage.getItems().size() < pageSize) {
                return;
            }
            pageNo ++;
        }
    }
}
