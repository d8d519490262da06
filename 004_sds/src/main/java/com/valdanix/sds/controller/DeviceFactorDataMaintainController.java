/*
 * Accepts cached real-time data refreshes and correction-value updates over HTTP POST and forwards
 * them to the optional IDeviceFactorDataSaveService. A refresh request arrives as a map whose
 * "params" entry holds an array of device data groups. Each group's data list is validated and
 * pre-processed through DeviceFactorDataUtil before the save service is called. When no save
 * service bean is present, both endpoints answer with a failed Result instead of the application
 * failing at startup. Every error, expected or not, is logged and returned as a failed Result
 * carrying its message.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataSaveService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Shares the /sds/deviceFactorData base path with DeviceFactorDataOldAcsController; the sub-paths
 * here, cacheData and updateCorrectValue, differ from that controller's.
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataMaintainController {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataMaintainController.class);

    // Only the Mongo and TSDB save stores have a save service.
    @Autowired(required = false)
    private IDeviceFactorDataSaveService deviceFactorDataSaveService;

    /**
     * 刷新实时数据
     *
     * @param factorsDataMap
     * @return
     */
    @RequestMapping(value = "cacheData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> refreshRealtime(@RequestBody Map<String, DeviceFactorsData[]> factorsDataMap) {
        logger.info("refreshRealtime - {}", JSON.toJSONString(factorsDataMap));
        try {
            // Only the "params" key is read; any other keys in the body are ignored.
            if (!factorsDataMap.containsKey("params")) {
                throw new DeviceFactorDataException("params is not existed");
            }

            // The array is copied into a list so it can be validated and passed on.
            List<DeviceFactorsData> factorsDataList = Lists.newArrayList(factorsDataMap.get("params"));

            if (factorsDataList.isEmpty()) {
                throw new DeviceFactorDataException("params is empty");
            }

            // Validation runs before the save-service check, so a bad payload gets a validation
            // error even when no save service exists.
            checkParam(factorsDataList);
            if (deviceFactorDataSaveService == null) {
                throw new DeviceFactorDataException("save service is not available");
            }
            deviceFactorDataSaveService.refreshRealtime(factorsDataList);

            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            logger.warn(e.toString(), e);
            return Result.newFaild(e.getMessage());
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 更新修正值
     *
     * @return
     */
    @PostMapping("/updateCorrectValue")
    @ResponseBody
    public Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue value) {
        logger.info("updateCorrectValue - {}", JSON.toJSONString(value));
        try {
            // No checks on the correction happen at controller level; its validation is left to
            // the service.
            if (deviceFactorDataSaveService == null) {
                throw new DeviceFactorDataException("save service is not available");
            }
            deviceFactorDataSaveService.updateCorrectValue(value);

            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            logger.warn(e.toString(), e);
            return Result.newFaild(e.getMessage());
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    private void checkParam(List<DeviceFactorsData> factorsDataList) {
        // Rejects an empty list itself, so the rule holds for any caller, not only
        // refreshRealtime.
        if (factorsDataList.isEmpty()) {
            throw new DeviceFactorDataException("params is empty");
        }

        for (DeviceFactorsData data : factorsDataList) {
            checkAndPreProcessData(data.getDeviceFactorDataList());
        }
    }

    private void checkAndPreProcessData(List<DeviceFactorData> factorDataList) {
        // Any DeviceFactorDataException from the utility propagates up to the endpoint's
        // warn-level catch.
        DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
    }
}
