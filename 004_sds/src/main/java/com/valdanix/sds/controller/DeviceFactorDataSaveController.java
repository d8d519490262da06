/*
 * Spring MVC endpoints under /sds/deviceFactorData that take device factor readings as JSON and
 * pass them to services for saving, caching, upserting or correcting. Each request body is logged
 * at info level first. The two batch endpoints read an array under the "params" key and validate
 * every batch through checkParam before calling any service. The batch and upsert endpoints turn
 * exceptions into a failed Result that carries the message, instead of an HTTP error.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.api.service.ISdsApiService;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.impl.DeviceFactorDataService;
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
 * 对外接口，批量保存实时数据
 */
@Controller
@RequestMapping(value = "/sds/deviceFactorData")
public class DeviceFactorDataSaveController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataSaveController.class);

    @Autowired
    private ISdsApiService sdsApiService;
    @Autowired
    private IDeviceFactorDataService deviceFactorDataService;
    /**
     * Concrete service, used only by addDeviceFactorsData for the save path, next to the
     * interface-typed field above.
     */
    @Autowired
    private DeviceFactorDataService dataFlumeService;

    @RequestMapping(value = "/addData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addData(@RequestBody DeviceFactorsData deviceFactorsData){
        logger.info("addData, {}", JSON.toJSONString(deviceFactorsData));
        // There is no try block here, so whatever sdsApiService throws reaches Spring's exception
        // handling rather than becoming a failed Result.
        return sdsApiService.addData(deviceFactorsData);
    }

    @RequestMapping(value = "/addDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addDeviceFactorsData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas){
        logger.info("addDeviceFactorsData, {}", JSON.toJSONString(factorsDatas));
        try {
            // An empty map is rejected here. A map without "params" gets past this check and fails
            // in Guava's newArrayList below, where the catch reports it.
            if (factorsDatas.isEmpty()) {
                throw new DeviceFactorDataException("参数错误");
            }
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            // Checks every batch before saving any, so one invalid batch stops the whole request.
            checkParam(deviceFactorsData);
            dataFlumeService.save(deviceFactorsData);
            return Result.newSuccess();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 缓存入库接口
     */
    @RequestMapping(value = "cacheData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> cacheData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas){
        logger.info("cacheData, {}", JSON.toJSONString(factorsDatas));
        try {
            if (factorsDatas.isEmpty()) {
                throw new DeviceFactorDataException("参数错误");
            }
            // Same request shape as addDeviceFactorsData, but the batches go to
            // cacheDeviceFactorData rather than to save.
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            checkParam(deviceFactorsData);
            deviceFactorDataService.cacheDeviceFactorData(deviceFactorsData);
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            logger.warn(e.toString(), e);
            return Result.newFaild(e.getMessage());
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    @RequestMapping(value = "upsertDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> upsertDeviceFactorsData(@RequestBody DeviceFactorsData deviceFactorsData){
        logger.info("upsertDeviceFactorsData, {}", JSON.toJSONString(deviceFactorsData));
        try {
            if(deviceFactorsData == null) {
                throw new DeviceFactorDataException("保存数据不能为空");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("upsertDeviceFactorsData data:{}", JSON.toJSONString(deviceFactorsData));
            }
            List<DeviceFactorData> factorDataList = deviceFactorsData.getDeviceFactorDataList();
            // Validation runs only on this single object's list, the same check that checkParam
            // applies to each batch.
            DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
            deviceFactorDataService.upsert(deviceFactorsData);
            return Result.newSuccess();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    @PostMapping("/updateCorrectValue")
    @ResponseBody
    public Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue args) {
        logger.info("updateCorrectValue, {}", JSON.toJSONString(args));
		// Only DeviceFactorDataException becomes a failed Result; any other exception propagates
		// to Spring.
		try {
			return Result.newSuccess(deviceFactorDataService.updateValue(args));
		} catch (DeviceFactorDataException e) {
			return Result.newFaild(e.getMessage());
		}
	}
    
    /**
     * Runs checkAndPreProcessData on each batch's factor list in order. The first exception stops
     * the loop, and the caller's catch turns it into a failed Result.
     */
    private void checkParam(List<DeviceFactorsData> deviceFactorsData){
        for (DeviceFactorsData data : deviceFactorsData) {
            List<DeviceFactorData> factorDataList = data.getDeviceFactorDataList();
            // 参数合法性检测
            DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
        }
    }

}
