/*
 * Exposes HTTP endpoints under /sds/deviceFactorData for writing and reading per-device factor
 * readings. All storage and querying is handed to two injected services. Write endpoints parse a
 * JSON body and validate every reading with checkParam and checkData before calling the data
 * service, so one bad reading rejects the whole request before anything is passed on. Read
 * endpoints bind query parameters, reject empty factor-code arrays, and wrap service output in
 * Result; real-time reads are reshaped by dealResult and the span endpoints by
 * buildDeviceFactorStatData. Each handler turns a DeviceFactorDataException into a failed Result
 * that carries its message.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.controller.JsonParams.UpdateCorrectValue;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.IDeviceFactorStatDataService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataController {

    /**
     * Used only to dump incoming write payloads at debug level.
     */
    private Logger logger = LoggerFactory.getLogger(DeviceFactorDataController.class);

    /**
     * The qualifier picks the bean named delegateDeviceFactorDataService for this interface, and
     * every raw-data write and raw-data query in this controller goes through it.
     */
    @Autowired
    @Qualifier("delegateDeviceFactorDataService")
    private IDeviceFactorDataService deviceFactorDataService;

    /**
     * Injected by type; it serves the correction update and the statistics endpoints, including
     * the deprecated span endpoints that reshape its output.
     */
    @Autowired
    private IDeviceFactorStatDataService deviceFactorStatDataService;

    /**
     * Saves one device's batch, and unlike the other write endpoints it returns the Result built
     * by the service rather than a plain success.
     */
    @RequestMapping(value="/addData", method= RequestMethod.POST)
    @ResponseBody
    public Result<?> addData(@RequestBody DeviceFactorsData deviceFactorsData) {
        try {
            // The level check keeps JSON.toJSONString from serialising the whole payload when
            // debug logging is off, since the argument would otherwise be built before the logger
            // discards it.
            if(logger.isDebugEnabled()) {
                logger.debug("addData data:{}", JSON.toJSONString(deviceFactorsData));
            }
            // Validation runs before the save, so an invalid reading anywhere in the list means
            // the service is never called for this request.
            checkData(deviceFactorsData.getDeviceFactorDataList());
            return deviceFactorDataService.saveDeviceFactorsData(deviceFactorsData);
        } catch (DeviceFactorDataException e) {
            // The exception message becomes the failure text seen by the client, so the validation
            // messages below are part of the response contract.
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * Expects a JSON object whose params key holds an array of device batches, for example
     * {"params":[{...},{...}]}; any other keys in the object are ignored.
     */
    @RequestMapping(value="/addDeviceFactorsData", method= RequestMethod.POST)
    @ResponseBody
    public Result<?> addDeviceFactorsData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas) {
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("addDeviceFactorsData data:{}", JSON.toJSONString(factorsDatas));
            }
            // An empty object, an object without params and an object whose params is null all
            // give the same generic parameter error.
            if(factorsDatas.isEmpty() || factorsDatas.get("params") == null){
                throw new DeviceFactorDataException("参数错误");
            }
            // Lists.newArrayList copies the array into a mutable list; an empty array [] passes
            // the previous check and is rejected by the next one.
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()){
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            // checkParam validates every reading of every device first, so save only ever receives
            // a list in which every reading passed checkData.
            checkParam(deviceFactorsData);
            deviceFactorDataService.save(deviceFactorsData);
            // Success is reported as soon as save returns without throwing; nothing from save is
            // carried into the response.
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 将因子上报的数据写入缓存
     * @param factorsDatas 因子数据
     * @return Result
     */
    @RequestMapping(value="cacheData",method= RequestMethod.POST)
    @ResponseBody
    public Result<?> cacheData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas){
        try {
            // Uses the same params envelope and checks as addDeviceFactorsData; only the final
            // service call differs.
            if(factorsDatas.isEmpty() || factorsDatas.get("params") == null){
                throw new DeviceFactorDataException("参数错误");
            }
            List<DeviceFactorsData> deviceFactorsData = Lists.newArrayList(factorsDatas.get("params"));
            if(deviceFactorsData.isEmpty()){
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            checkParam(deviceFactorsData);
            // Reached only after the whole list passed validation, so the cache is written all or
            // nothing as far as this controller's checks go.
            deviceFactorDataService.cacheDeviceFactorData(deviceFactorsData);
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 保存或更新单个设备的数据
     *
     * @param deviceFactorsData 设备数据
     * @return Result
     */
    @RequestMapping(value="upsertDeviceFactorsData", method= RequestMethod.POST)
    @ResponseBody
    public Result<?> upsertDeviceFactorsData(@RequestBody DeviceFactorsData deviceFactorsData) {
        try {
            // The explicit null check gives a readable message for a missing body before
            // getDeviceFactorDataList would be called on it.
            if(deviceFactorsData == null){
                throw new DeviceFactorDataException("保存数据不能为空");
            }
            if(logger.isDebugEnabled()) {
                logger.debug("upsertDeviceFactorsData data:{}", JSON.toJSONString(deviceFactorsData));
            }
            List<DeviceFactorData> factorDataList = deviceFactorsData.getDeviceFactorDataList();
            // The readings of this single device must each pass checkData before upsert is called.
            checkData(factorDataList);
            deviceFactorDataService.upsert(deviceFactorsData);
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }catch (Exception e) {
            return Result.newFaild("服务器异常");
        }
    }

    @PostMapping("/updateCorrectValue")
    @ResponseBody
    public Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue args) {
        try {
            // The body supplies device id, device type, factor code, time and statistics dimension
            // to locate the statistic, plus the new correct value; the argument order must match
            // the service method's parameter order.
            int updateCount = deviceFactorStatDataService.updateCorrectValue(
                    args.getDeviceId(),
                    args.getDeviceType(),
                    args.getFactorCode(),
                    args.getTime(),
                    args.getCorrectValue(),
                    args.getStatisticsDimension());
            // The integer returned by the service is passed back unchanged as the success data.
            return Result.newSuccess(updateCount);
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 查询设备历史数据
     */
    @RequestMapping(value="/getHistoryDataByDeviceId", method= RequestMethod.GET)
    @ResponseBody
    public Result<QueryResult<DeviceFactorData>> getHistoryDataByDeviceId(String deviceId, Long startTime, Long endTime){
        try{
            // Query parameters bind by name and none are checked here, so missing times reach the
            // service as null; deviceId is handed to the service as the device code.
            return Result.newSuccess(deviceFactorDataService.getHistoryDataByDeviceCode(deviceId, startTime, endTime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }


    /**
     * 获取实时数据
     */
    @RequestMapping(value="/getRealTimeData", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> getRealTimeData(String deviceId, @RequestParam(required = false) Long time){
        try{
            // Without time the single-argument service call is used, and with time the overload
            // that takes it; both lists go through dealResult, so the response shape is the same
            // either way.
            if(time==null){
                List<DeviceFactorData> deviceFactorDataList=deviceFactorDataService.getRealTimeData(deviceId);
                return Result.newSuccess(dealResult(deviceFactorDataList));
            }else{
                List<DeviceFactorData> deviceFactorDataList=deviceFactorDataService.getRealTimeData(deviceId,time);
                return Result.newSuccess(dealResult(deviceFactorDataList));
            }
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 批量获取多个设备的实时数据
     */
    @RequestMapping(value="/getRealTimeDataBatch", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> getRealTimeDataBatch(String[] deviceIds){
        try{
            // The service returns a map from key to readings, and each value must be a
            // List<DeviceFactorData> for the cast in the loop to hold.
            Map<String, Object> csMap=deviceFactorDataService.getRealTimeDataBatch(deviceIds);
            Set<String> keySet=csMap.keySet();
            // A new map is built so the original keys are kept while each value is replaced by its
            // dealResult form.
            Map<String,Object> returnMap= Maps.newHashMap();
            for (String key : keySet) {
                returnMap.put(key,dealResult((List<DeviceFactorData>) csMap.get(key)));
            }
            return Result.newSuccess(returnMap);
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }


    /**
     * 非实时数据查询
     * @description 指定时间点查询-查询指定时间指定设备多个code
     */
    @RequestMapping(value = "findLatestByTime",method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findLatestByTime(Long time,String deviceId,String[] factorCodes){
        try{
            // A null or empty factor list is rejected before the service call, while time and
            // deviceId are passed on without checks.
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // Arrays.asList wraps the array as a fixed-size list instead of copying it, unlike the
            // Lists.newArrayList calls in other handlers.
            return Result.newSuccess(deviceFactorDataService.findLatestByTime(time,deviceId,Arrays.asList(factorCodes)));
        }catch (DeviceFactorDataException e){
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * sort is optional and reaches the service as null when omitted, unlike the grouped queries,
     * which default it to desc.
     */
    @RequestMapping(value="/queryHistoryData", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> queryHistoryData(String deviceId, Long startDatetime, Long endDatetime,
                                      String[] factorCodes, Integer pageIndex, Integer pageSize, @RequestParam(required = false) String sort){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.queryHistoryData(deviceId, startDatetime, endDatetime,
                    Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }

    }

    @RequestMapping(value="/getHistoryData", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryData(String deviceId, Long startDatetime, Long endDatetime,
                                    String[] factorCodes, Integer pageIndex, Integer pageSize, @RequestParam(required = false) String sort){
        try{
            // Spring's Assert throws IllegalArgumentException with the given message; the
            // multi-catch below turns it into a failed Result, which is why this handler also
            // catches that type.
            Assert.hasText(deviceId, "deviceId不能为空");
            // Both bounds are required, but their order is not checked here, so a start after the
            // end is passed on as given.
            Assert.isTrue(startDatetime!=null&&endDatetime!=null,"开始时间或者结束时间不能为空");
            Assert.notNull(pageIndex,"参数不能为空");
            Assert.notNull(pageSize,"参数不能为空");
            // The factor codes are checked last, so a request missing deviceId reports that error
            // even if the codes are also absent.
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryData(deviceId, startDatetime, endDatetime,
                    Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
        }catch (DeviceFactorDataException | IllegalArgumentException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 历史数据查询
     * @description 按时间范围查询
     */
    @RequestMapping(value = "findHistoryData",method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.findHistoryData(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Marked deprecated; it applies the same factor-code check as the other history queries but
     * takes no sort parameter.
     */
    @Deprecated
    @RequestMapping(value="/getHistoryDataPage", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryDataPage(String deviceId, Long startDatetime, Long endDatetime,
                                        String[] factorCodes, Integer pageIndex, Integer pageSize){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // The codes are copied into a mutable ArrayList before being passed on.
            return Result.newSuccess(deviceFactorDataService.getHistoryDataPage(deviceId, startDatetime, endDatetime,
                    Lists.newArrayList(factorCodes), pageIndex, pageSize));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }

    }

    /**
     * 历史数据查询分组
     * @description 按时间范围查询，按时间点分组
     */
    @RequestMapping(value="findHistoryDataByGroup", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataByGroup(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize,
                                            @RequestParam(value = "sort", required = false, defaultValue = "desc") String sort){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.findHistoryDataByGroup(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize, sort));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Applies the same four assertions and factor-code check as getHistoryData, but calls the raw
     * query, and likewise catches IllegalArgumentException from Assert.
     */
    @RequestMapping(value="/getHistoryDataRaw", method= RequestMethod.GET)
    @ResponseBody
    @Deprecated
    public Result<?> getHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime,
                                       String[] factorCodes, Integer pageIndex, Integer pageSize, @RequestParam(required = false) String sort){
        try{
            Assert.hasText(deviceId, "deviceId不能为空");
            Assert.isTrue(startDatetime!=null&&endDatetime!=null,"开始时间或者结束时间不能为空");
            Assert.notNull(pageIndex,"参数不能为空");
            Assert.notNull(pageSize,"参数不能为空");
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryDataRaw(deviceId, startDatetime, endDatetime,
                    Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
        }catch (DeviceFactorDataException | IllegalArgumentException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Only the factor codes are checked; device, times and paging values go to the service as
     * received, including null.
     */
    @RequestMapping(value = "findHistoryDataRaw",method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.findHistoryDataRaw(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Marked deprecated; it is the unsorted raw counterpart of getHistoryDataPage.
     */
    @Deprecated
    @RequestMapping(value="/getHistoryDataRawPage", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryDataRawPage(String deviceId, Long startDatetime, Long endDatetime,
                                           String[] factorCodes, Integer pageIndex, Integer pageSize){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryDataRawPage(deviceId, startDatetime, endDatetime,
                    Lists.newArrayList(factorCodes), pageIndex, pageSize));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Like findHistoryDataByGroup, sort falls back to desc when the parameter is missing.
     */
    @RequestMapping(value="findHistoryDataRawByGroup", method= RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataRawByGroup(String deviceId, Long startDatetime, Long endDatetime,
                                            String[] factorCodes, Integer pageIndex, Integer pageSize, @RequestParam(value = "sort", required = false, defaultValue = "desc")String sort){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.findHistoryDataRawByGroup(deviceId, startDatetime, endDatetime,
                    Arrays.asList(factorCodes), pageIndex, pageSize, sort));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * The four raw aggregate endpoints pass their arguments on without checks and return the
     * service's Double as the success data.
     */
    @RequestMapping(value="/avgOfRaw", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> avgOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime){
        try{
            return Result.newSuccess(deviceFactorDataService.avgOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @RequestMapping(value="/maxOfRaw", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> maxOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime){
        try{
            return Result.newSuccess(deviceFactorDataService.maxOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @RequestMapping(value="/minOfRaw", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> minOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime){
        try{
            return Result.newSuccess(deviceFactorDataService.minOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @RequestMapping(value="/sumOfRaw", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> sumOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime){
        try{
            return Result.newSuccess(deviceFactorDataService.sumOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * The daily aggregates check deviceId, factorCode and time in that order, so the first missing
     * one decides the message; Strings.isNullOrEmpty treats an empty string the same as an absent
     * one.
     */
    @RequestMapping(value="/maxOfDay", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> maxOfDay(String deviceId, String factorCode,Long time){
        try {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            if (Strings.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空。");
            }
            return Result.newSuccess(deviceFactorDataService.maxOfDay(deviceId, factorCode, time));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Mirrors maxOfDay with the same three checks, differing only in the service call.
     */
    @RequestMapping(value="/minOfDay", method= RequestMethod.GET)
    @ResponseBody
    public Result<Double> minOfDay(String deviceId, String factorCode,Long time){
        try {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            if (Strings.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空。");
            }
            return Result.newSuccess(deviceFactorDataService.minOfDay(deviceId, factorCode, time));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * The two countOfRaw overloads are reached through different paths; this one takes no
     * factorCode, and only deviceId is required, with times passed through as received.
     */
    @RequestMapping(value="/countOfRawDevice", method= RequestMethod.GET)
    @ResponseBody
    public Result<Long> countOfRaw(String deviceId, Long startDatetime, Long endDatetime){
        try {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            long count = deviceFactorDataService.countOfRaw(deviceId, startDatetime, endDatetime);
            return Result.newSuccess(count);
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    @RequestMapping(value="/countOfRawDeviceFactor", method= RequestMethod.GET)
    @ResponseBody
    public Result<Long> countOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime){
        try {
            if (Strings.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            if (Strings.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            long count = deviceFactorDataService.countOfRaw(deviceId, factorCode, startDatetime, endDatetime);
            return Result.newSuccess(count);
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 某个设备多个因子个数在某个时间段的聚合值（total，max，min，avg）
     * @param statisticsDimension 统计维度
     * @return Result
     */
    @Deprecated
    @RequestMapping(value = "/getStatisticsDeviceFactorData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getStatisticsDeviceFactorData(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime){
        try {
            if(factorCodeArray==null||factorCodeArray.length==0){
                throw new DeviceFactorDataException("参数不能为空");
            }
            return Result.newSuccess(deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId,statisticsDimension, Arrays.asList(factorCodeArray),beginTime,endTime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 所有设备某个因子的一段时间聚合结果值
     * @return Result
     */
    @Deprecated
    @RequestMapping(value = "/getAllStatisticsDeviceFactorData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getAllStatisticsDeviceFactorData(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime){
        // All four inputs are required and are checked in this order, so a request missing both
        // device ids and times reports only the device error.
        try {
            if(deviceIdArray==null||deviceIdArray.length==0){
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if(factorCodeArray==null||factorCodeArray.length==0){
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            if(beginTime==null||endTime==null){
                throw new DeviceFactorDataException("时间不能为空！");
            }
            if(statisticsDimension==null){
                throw new DeviceFactorDataException("统计维度不能为空！");
            }
            List<String> deviceIdList=Arrays.asList(deviceIdArray);
            List<String> factorCodeList=Arrays.asList(factorCodeArray);
            return Result.newSuccess(deviceFactorStatDataService.getAllStatisticsDeviceFactorData(deviceIdList,statisticsDimension,factorCodeList,beginTime,endTime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @Deprecated
    @RequestMapping(value = "/getSpanData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getSpanData(String deviceId, Integer statisticsDimension, String[] factorCodes, Long startDatetime, Long endDatetime){
        try{
            if(factorCodes==null||factorCodes.length==0){
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId,statisticsDimension,
                    Lists.newArrayList(factorCodes),startDatetime, endDatetime);
            return Result.newSuccess(buildDeviceFactorStatData(deviceFactorDataList));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询因子在时间范围内的最大，最小，平均，总和，原始值
     * @return Result
     */
    @Deprecated
    @RequestMapping(value = "/getStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getStatisticsDeviceFactorDataRaw(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime){
        try {
            if(factorCodeArray==null||factorCodeArray.length==0){
                throw new DeviceFactorDataException("factorCodeArray不能为空");
            }
            return Result.newSuccess(deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId,statisticsDimension, Arrays.asList(factorCodeArray),beginTime,endTime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @Deprecated
    @RequestMapping(value = "/getAllStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getAllStatisticsDeviceFactorDataRaw(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime){
        try {
            if(deviceIdArray==null||deviceIdArray.length==0){
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if(factorCodeArray==null||factorCodeArray.length==0){
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            if(beginTime==null||endTime==null){
                throw new DeviceFactorDataException("时间不能为空！");
            }
            if(statisticsDimension==null){
                throw new DeviceFactorDataException("统计维度不能为空！");
            }
            List<String> deviceIdList=Arrays.asList(deviceIdArray);
            List<String> factorCodeList=Arrays.asList(factorCodeArray);
            return Result.newSuccess(deviceFactorStatDataService.getAllStatisticsDeviceFactorDataRaw(deviceIdList,statisticsDimension,factorCodeList,beginTime,endTime));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    @Deprecated
    @RequestMapping(value = "/getSpanDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getSpanDataRaw(String deviceId, Integer statisticsDimension, String[] factorCodes, Long startDatetime, Long endDatetime){
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId,statisticsDimension,
                    Lists.newArrayList(factorCodes),startDatetime, endDatetime);
            return Result.newSuccess(buildDeviceFactorStatData(deviceFactorDataList));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 在指定区间段内，找到指定编码的设备，统计该设备传递的因子值（选择的因子，时间范围内的数据统计）
     * @return Result<List<DeviceFactorStatisticsData>>
     */
    @RequestMapping(value = "/dataOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> dataOfRaw(String deviceId, String[] factorCodes, Long startTime, Long endTime){
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // The codes are copied into a mutable list; the service's statistics list is returned
            // without further shaping.
            List<DeviceFactorStatisticsData> statisticsData = deviceFactorDataService.dataOfRaw(deviceId, Lists.newArrayList(factorCodes), startTime, endTime);
            return Result.newSuccess(statisticsData);
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 返回设备最新的因子数据
     * @return Result
     */
    @RequestMapping(value = "getFactorLatestDouData",method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getFactorLatestStatData(String deviceId,String[] factorCodes){
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getFactorLatestStatData(deviceId,Arrays.asList(factorCodes)));
        }catch (DeviceFactorDataException ee){
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 按采集时间分组，每组为因子编码到因子值的映射
     */
    private Map<Long,Map<String,Object>> buildDeviceFactorStatData(List<DeviceFactorData> deviceFactorDataList) {
        // A HashMap is used, so the time keys come out in no defined order in the response.
        Map<Long,Map<String,Object>> mapValues = Maps.newHashMap();
        for (DeviceFactorData deviceFactorData : deviceFactorDataList) {
            // The time is unboxed to a long, so each element needs a non-null acquisition time;
            // readings with equal times share one inner map.
            long acquisitionDatetime = deviceFactorData.getAcquisitionDatetime();
            if(!mapValues.containsKey(acquisitionDatetime)) mapValues.put(acquisitionDatetime,new HashMap<>());
            // The code goes through String.valueOf, so a null code becomes the key "null"; a
            // repeated code at the same time overwrites the earlier entry, keeping the last value
            // in list order.
            mapValues.get(acquisitionDatetime).put(String.valueOf(deviceFactorData.getDeviceFactorCode()),deviceFactorData.getDeviceFactorValue());
        }
        return mapValues;
    }

    /**
     * Turns each reading into a map with the keys time, code and value, keeping list order; an
     * empty list gives an empty result, and the list itself must not be null because forEach is
     * called on it.
     */
    private List<Map<String,Object>> dealResult(List<DeviceFactorData> deviceFactorList){
        List<Map<String,Object>> resultList= Lists.newArrayList();
        deviceFactorList.forEach(deviceFactorData -> {
            Map<String,Object> resultMap=new HashMap<>();
            resultMap.put("time",deviceFactorData.getAcquisitionDatetime());
            resultMap.put("code",deviceFactorData.getDeviceFactorCode());
            resultMap.put("value",deviceFactorData.getDeviceFactorValue());
            resultList.add(resultMap);
        });
        return resultList;
    }

    /**
     * 入参校验
     * @param deviceFactorsData 设备数据集合
     */
    private void checkParam(List<DeviceFactorsData> deviceFactorsData){
        // Stops at the first device whose readings fail, so the message reported belongs to the
        // first invalid reading in request order; an empty outer list passes here without error.
        for (DeviceFactorsData data : deviceFactorsData) {
            List<DeviceFactorData> factorDataList = data.getDeviceFactorDataList();
            checkData(factorDataList);
        }
    }

    private void checkData(List<DeviceFactorData> factorDataList){
        // Both a null and an empty reading list are rejected, which is how a device batch with no
        // readings is refused.
        if (factorDataList == null || factorDataList.isEmpty()) {
            // checkData declares no throws clause, so DeviceFactorDataException is unchecked and
            // travels up to the calling handler's catch block.
            throw new DeviceFactorDataException("参数错误，deviceFactorDataList不能为空");
        }
        for (DeviceFactorData factorData : factorDataList) {
            // Fields are checked in the order time, code, value, device id and device type, and
            // the first failure aborts the whole loop.
            if(factorData.getAcquisitionDatetime() == null){
                throw new DeviceFactorDataException("因子采集时间不能为空！");
            }
            if(Strings.isNullOrEmpty(factorData.getDeviceFactorCode())){
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            // A value counts as missing when it is null or when its toString is empty, so an empty
            // string is rejected while 0 or false is accepted.
            if(factorData.getDeviceFactorValue() == null || Strings.isNullOrEmpty(factorData.getDeviceFactorValue().toString())){
                throw new DeviceFactorDataException("因子值不能为空！");
            }
            // Device id and type are required on each reading rather than once per batch, so every
            // reading must carry them itself.
            if(Strings.isNullOrEmpty(factorData.getDeviceId())){
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if(Strings.isNullOrEmpty(factorData.getDeviceType())){
                throw new DeviceFactorDataException("设备类型不能为空");
            }
        }
    }
}
