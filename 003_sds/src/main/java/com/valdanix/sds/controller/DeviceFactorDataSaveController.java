/*
 * HTTP entry points that store device factor readings. addData goes through ISdsApiService.
 * addDeviceFactorsData and cacheData take a map whose "params" key holds an array of batches. They
 * check every batch with DeviceFactorDataUtil and then either save through DeviceFactorDataService
 * or cache through IDeviceFactorDataService. upsertDeviceFactorsData and updateCorrectValue also
 * use IDeviceFactorDataService. A DeviceFactorDataException is returned as a failed Result that
 * carries its message.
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
 * 数据保存接口api
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataSaveController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataSaveController.class);

    @Autowired
    private ISdsApiService sdsApiService;

    @Autowired
    private IDeviceFactorDataService deviceFactorDataService;

    /**
     * The concrete service is injected next to the interface-typed bean above, and it is used only
     * for the bulk save in addDeviceFactorsData.
     */
    @Autowired
    private DeviceFactorDataService dataFlumeService;

    /**
     * 添加指定设备的设备因子的实时数据
     * @param deviceFactorsData
     * @return
     */
    @RequestMapping(value = "/addData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addData(@RequestBody DeviceFactorsData deviceFactorsData){
        logger.info("addData, {}", JSON.toJSONString(deviceFactorsData));

        // The body is passed straight on. Checking and error handling are left to
        // ISdsApiService.addData.
        return sdsApiService.addData(deviceFactorsData);


    }

    @RequestMapping(value = "/addDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addDeviceFactorsData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas){
        logger.info("addDeviceFactorsData, {}", JSON.toJSONString(factorsDatas));
        try {
            // Only the "params" key is read, and any other keys are ignored. For example,
            // {"params": [batch1, batch2]} yields two batches.
            if (factorsDatas.isEmpty() || factorsDatas.get("params") == null) {
                throw new DeviceFactorDataException("参数错误");
            }
            // An empty array passes the null check above and is rejected by the next check.
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            // Every batch is checked before anything is saved, so if the check throws for one
            // batch, no batch is saved.
            checkParam(deviceFactorsData);
            dataFlumeService.save(deviceFactorsData);
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            // Only this endpoint logs the exception before it returns the failed Result.
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    @RequestMapping(value = "cacheData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> cacheData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas){
        logger.info("cacheData, {}", JSON.toJSONString(factorsDatas));
        try {
            if (factorsDatas.isEmpty() || factorsDatas.get("params") == null) {
                throw new DeviceFactorDataException("参数错误");
            }
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            // The same per-batch check as addDeviceFactorsData runs before caching.
            checkParam(deviceFactorsData);
            deviceFactorDataService.cacheDeviceFactorData(deviceFactorsData);
            return Result.newSuccess();
        }catch (DeviceFactorDataException e){
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 根据设备id，因子类型，时间，保存实时库和历史库
     * @param deviceFactorsData
     * @return
     */
    @RequestMapping(value = "upsertDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> upsertDeviceFactorsData(@RequestBody DeviceFactorsData deviceFactorsData){
        logger.info("upsertDeviceFactorsData, {}", JSON.toJSONString(deviceFactorsData));
        try{
            if(deviceFactorsData == null){
                throw new DeviceFactorDataException("保存数据不能为空");
            }
            // The guard skips serializing the body to JSON when debug logging is off.
            if(logger.isDebugEnabled()){
                logger.debug("upsertDeviceFactorsData data:{}", JSON.toJSONString(deviceFactorsData));
            }
            List<DeviceFactorData> factorDataList = deviceFactorsData.getDeviceFactorDataList();
            // The reading list is checked before the upsert, and a failure here stops the upsert.
            DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
            deviceFactorDataService.upsert(deviceFactorsData);
            return Result.newSuccess();
        }catch (DeviceFactorDataException e){
            return Result.newFaild(e.getMessage());
        }catch (Exception e){
            return Result.newFaild("服务器异常");
        }
    }

    @PostMapping("/updateCorrectValue")
    @ResponseBody
    public Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue args) {
        logger.info("updateCorrectValue, {}", JSON.toJSONString(args));
        try{
            // updateValue's return value becomes the success payload. No input checks are made
            // here.
            return Result.newSuccess(deviceFactorDataService.updateValue(args));
        }catch (DeviceFactorDataException e){
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * Runs checkAndPreProcessData on each batch's list in order. Nothing is returned, so a
     * rejection can only arrive as an exception.
     */
    private void checkParam(List<DeviceFactorsData> deviceFactorsData) {
        for(DeviceFactorsData data : deviceFactorsData){
            List<DeviceFactorData> factorDataList = data.getDeviceFactorDataList();
            DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
        }
    }
}
