/*
 * Accepts a batch of device factor readings, runs DeviceFactorDataUtil.checkAndPreProcessData over
 * its reading list, and then hands the batch to DeviceFactorDataService for saving. Any exception
 * raised along the way is logged and returned as a failed Result that carries the exception
 * message, so callers receive a Result instead of an exception.
 */
package com.valdanix.sds.api.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.api.service.ISdsApiService;
import com.valdanix.sds.service.impl.DeviceFactorDataService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SdsApiServiceImpl implements ISdsApiService{

    private static final Logger logger = LoggerFactory.getLogger(SdsApiServiceImpl.class);

    @Autowired
    private DeviceFactorDataService dataFlumeService;

    @Override
    public Result<?> addData(DeviceFactorsData data) {
        logger.info("addData data:{}", JSON.toJSONString(data));
        try {
            // This step runs before the save, so the second log line shows the batch as the save
            // will receive it.
            DeviceFactorDataUtil.checkAndPreProcessData(data.getDeviceFactorDataList());
            logger.info("DeviceFactorDataUtil data:{}", JSON.toJSONString(data));
            return dataFlumeService.saveDeviceFactorsData(data);
        } catch (Exception e) {
            logger.error("dataFlumeService.saveDeviceFactorsData is fail!!!");
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }
}
