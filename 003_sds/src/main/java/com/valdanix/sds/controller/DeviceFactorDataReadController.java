/*
 * Spring MVC controller that serves read-only GET queries over device factor readings: latest
 * values, history pages, raw detail rows, aggregates and counts. Each handler first logs its
 * parameters and then checks the required inputs itself. It passes the query to the injected
 * service and wraps the service's value in Result.newSuccess. Real-time results are reshaped by
 * dealResult into lists of time/code/value maps. In every handler except findLatestByTime, any
 * exception, including the validation exceptions thrown inside the try, becomes Result.newFaild
 * carrying the exception message, so clients see failures in the response body.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataReadController {
	
	/**
	 * Shared by all handlers; each one logs its incoming parameters once before any validation, so
	 * rejected calls are also recorded.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataReadController.class);
	
	/**
	 * Sole collaborator. Every endpoint delegates its data access here and only validates and
	 * reshapes around it.
	 */
	@Autowired
	private IDeviceFactorDataService service;
	
	/**
	 * 根据设备信息采集接口 getDatapackage获取的数据
	 * @param deviceId 设备的编码
	 * @param startTime 开始 时间
	 * @param endTime 结束时间
	 */
	@RequestMapping(value = "/getHistoryDataByDeviceId", method = RequestMethod.GET)
	@ResponseBody
	public Result<QueryResult<DeviceFactorData>> getHistoryDataByDeviceId(String deviceId,Long startTime,Long endTime) {
		// This endpoint checks nothing itself, so null or missing parameters go straight to the
		// service, and any error the service throws is returned through newFaild.
		logger.info("getHistoryDataByDeviceId,receive the parameter deviceId[{}] startTime[{}] endTime[{}]",deviceId,startTime,endTime);
		try {
			// The deviceId request parameter is passed as the device code, and the service's paged
			// QueryResult is returned unchanged, without the dealResult reshaping.
			return Result.newSuccess(service.getHistoryDataByDeviceCode(deviceId,startTime,endTime));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 根据设备编码，获取实时数据
	 * @param deviceId 设备的编码
	 * @param time 采集时间
	 */
	@RequestMapping(value = "/getRealTimeData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getRealTimeData(String deviceId, @RequestParam(required = false) Long time){
		logger.info("getRealTimeData, receive the parameter deviceId[{}] time[{}]", deviceId, time);
		try {
			// time is optional: without it the single-argument service overload is used, and with
			// it the overload that takes the time. Both branches reshape the list the same way.
			if(time == null) {
				List<DeviceFactorData> deviceFactorDataList = service.getRealTimeData(deviceId);
				// dealResult calls forEach on the list, so a null list from the service raises a
				// NullPointerException here, which the catch below turns into a failed Result.
				return Result.newSuccess(dealResult(deviceFactorDataList));
			} else {
				List<DeviceFactorData> deviceFactorDataList = service.getRealTimeData(deviceId, time);
				return Result.newSuccess(dealResult(deviceFactorDataList));
			} 
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 批量根据设备编码，获取实时数据
	 * @param deviceIds 设备编码
	 */
	@RequestMapping(value = "/getRealTimeDataBatch", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getRealTimeDataBatch(String[] deviceIds){
		// fastjson renders the array's elements in the log, so the ids themselves appear instead
		// of an array reference.
		logger.info("getRealTimeDataBatch,  receive the parameter deviceIds[{}]",JSON.toJSONString(deviceIds));
		try {
			// The service returns its map with values typed as Object. Each value is cast to a
			// List of DeviceFactorData below, and a value of another type fails with
			// ClassCastException, which the catch turns into a failure.
			Map<String, Object> csMap = service.getRealTimeDataBatch(deviceIds);
			Set<String> keySet = csMap.keySet();
			Map<String, Object> returnMap = Maps.newHashMap();
			// Each key keeps its entry while the list is rebuilt into time/code/value maps. For
			// example, a key mapping to two records yields that key mapping to two small maps. The
			// result is a HashMap, so key order in the response is not fixed.
			for (String key : keySet) {
				returnMap.put(key, dealResult((List<DeviceFactorData>)csMap.get(key)));
			}
			return Result.newSuccess(returnMap);
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	/**
	 * 给定某个时间，查询比该设备时间更新的采集数据,取最新值
	 *
	 * @param time 采集时间
	 * @param deviceId 设备的编码
	 * @param factorCodes 因子编码类别
	 */
	@RequestMapping(value = "findLatestByTime", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findLatestByTime(Long time, String deviceId, String[] factorCodes){
		logger.info("findLatestByTime,  receive the parameter time[{}] deviceId[{}] factorCodes[{}]",time,deviceId,JSON.toJSONString(factorCodes));
		try {
			// A null or empty factorCodes is rejected before the service is called. Note the catch
			// below handles only DeviceFactorDataException, so other exceptions from the service
			// leave this handler instead of becoming a failed Result.
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Arrays.asList wraps the request array as a fixed-size list view rather than copying
			// it.
			return Result.newSuccess(service.findLatestByTime(time,deviceId,Arrays.asList(factorCodes)));
		} catch (DeviceFactorDataException e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * Paged history query without javadoc. Compared with getHistoryData, it skips the deviceId and
	 * time assertions, so those may reach the service as null or blank. It checks factorCodes
	 * before the paging parameters, and sort may be null because no default is set.
	 */
	@RequestMapping(value = "/queryHistoryData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> queryHistoryData(String deviceId,Long startDatetime,Long endDatetime,String[] factorCodes,
									  Integer pageIndex,Integer pageSize, @RequestParam(required = false) String sort){
		logger.info("queryHistoryData, receive the parameter  deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",
				deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize,sort);
		try {
			// When factorCodes is missing and the paging is also invalid, this check runs first,
			// so the factorCodes message is the one returned.
			if(factorCodes == null || factorCodes.length == 0){
					throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Utils.checkPageParam validates pageIndex and pageSize. Any exception it throws is
			// caught below and its message is returned.
			Utils.checkPageParam(pageIndex,pageSize);
			// Lists.newArrayList copies the codes into a new mutable ArrayList, unlike the
			// fixed-size Arrays.asList view used by other handlers.
			return Result.newSuccess(service.queryHistoryData(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 给定某个时间段，查询该段时间的采集数据
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 * @param sort 按时间排序(ASC升序或降序DESC)
	 */
	@RequestMapping(value = "/getHistoryData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getHistoryData(String deviceId,Long startDatetime,Long endDatetime,String[] factorCodes,
			Integer pageIndex,Integer pageSize, @RequestParam(required = false) String sort) {

		logger.info("getHistoryData, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",
				deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize,sort);
		try {
			// Spring's Assert.hasText throws IllegalArgumentException for a null, empty or
			// whitespace-only deviceId. The catch below returns its message as the failure text.
			Assert.hasText(deviceId, "deviceId不能为空");
			// Both bounds must be present. Because the two are joined into one condition, the same
			// message is reported whichever one is missing.
			Assert.isTrue(startDatetime != null && endDatetime != null, "开始时间或者结束时间不能为空");
			// Here the page check runs before the factorCodes check. If both are invalid, the
			// paging error is the one reported, which is the reverse of queryHistoryData.
			Utils.checkPageParam(pageIndex,pageSize);
			if(factorCodes == null || factorCodes.length == 0){
					throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Only after all four checks pass is the service queried, with sort passed through as
			// given, possibly null.
			return Result.newSuccess(service.getHistoryData(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 *1. 一个实例返回一种类型的因子的时间段数据
	 *2. 若某个时间段没有数据，则值为0
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 */
	@RequestMapping(value = "findHistoryData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findHistoryData(String deviceId,Long startDatetime,Long endDatetime,String[] factorCodes,
			Integer pageIndex,Integer pageSize){
		logger.info("findHistoryData, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize);
		try {
			// Same order as the other find handlers: factorCodes first, then paging.
			if(factorCodes == null || factorCodes.length == 0){
					throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);
			// Per the javadoc, the service yields one series per factor, with zero for intervals
			// that have no data. This controller passes the codes through without reading or
			// changing them.
			return Result.newSuccess(service.findHistoryData(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	
	/**
	 * 给定某个时间段，查询该段时间的采集数据
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 */
	@RequestMapping(value = "/getHistoryDataPage", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	public Result<?> getHistoryDataPage(String deviceId,Long startDatetime,Long endDatetime,String[] factorCodes,
			Integer pageIndex,Integer pageSize) {

		logger.info("getHistoryDataPage, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}]",
				deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize);
		try {
			// This deprecated path validates the same way as findHistoryData but passes a copied
			// ArrayList of codes instead of an Arrays.asList view.
			if(factorCodes == null || factorCodes.length == 0){
					throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);
			return Result.newSuccess(service.getHistoryDataPage(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 1. 一个实例返回多个类型的因子的时间段数据
	 * 2. 若某个时间段没有数据，则值为0
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 * @param sort 排序,默认desc
	 */
	@RequestMapping(value = "findHistoryDataByGroup", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findHistoryDataByGroup(String deviceId,Long startDatetime, Long endDatetime, String[] factorCodes
			,Integer pageIndex,Integer pageSize, 
			@RequestParam(value = "sort",required = false,defaultValue = "desc") String sort){
		// Spring fills sort with "desc" when the request omits it, so this handler never hands the
		// service a null sort, unlike getHistoryData.
		logger.info("findHistoryDataByGroup, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize,sort);
		try {
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);

			// Per the javadoc, the grouped variant returns several factors per record rather than
			// one series per factor. The validation is identical to findHistoryData.
			return Result.newSuccess(service.findHistoryDataByGroup(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize, sort));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 查询历史明细数据
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 * @param sort 排序
	 */
	@RequestMapping(value = "/getHistoryDataRaw", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	public Result<?> getHistoryDataRaw(String deviceId,Long startDatetime, Long endDatetime, String[] factorCodes
			,Integer pageIndex,Integer pageSize, @RequestParam(required = false) String sort){
		logger.info("getHistoryDataRaw, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize,sort);
		try {
			// This deprecated raw-detail path repeats getHistoryData's checks in the same order:
			// deviceId, time bounds, paging, then factorCodes.
			Assert.hasText(deviceId, "deviceId不能为空");
			Assert.isTrue(startDatetime != null && endDatetime != null, "开始时间或者结束时间不能为空");
			Utils.checkPageParam(pageIndex,pageSize);
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			return Result.newSuccess(service.getHistoryDataRaw(deviceId, startDatetime, endDatetime,
					Lists.newArrayList(factorCodes), pageIndex, pageSize, sort));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 给定某个时间段，查询该段时间的采集数据(相对getHistoryData，明细数据)
	 *
	 * @param deviceId 设备的编码(一个实例对应多个因子类别)
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 */
	@RequestMapping(value = "findHistoryDataRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findHistoryDataRaw(String deviceId,Long startDatetime, Long endDatetime, String[] factorCodes
			,Integer pageIndex,Integer pageSize){
		logger.info("findHistoryDataRaw,  receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize);
		try {
			// Raw-detail variant of findHistoryData. Unlike getHistoryDataRaw, deviceId and the
			// time bounds are not checked here.
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);

			return Result.newSuccess(service.findHistoryDataRaw(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 给定某个时间段，查询该段时间的采集数据(相对getHistoryData，明细数据)
	 *
	 * @param deviceId 设备的编码
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 */
	@RequestMapping(value = "/getHistoryDataRawPage", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	public Result<?> getHistoryDataRawPage(String deviceId,Long startDatetime, Long endDatetime, String[] factorCodes
			,Integer pageIndex,Integer pageSize){
		logger.info("getHistoryDataRawPage, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize);
		try {
			// Deprecated paged raw query. It checks factorCodes before paging and copies the codes
			// into an ArrayList.
			if(factorCodes == null || factorCodes.length == 0){
					throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);
			return Result.newSuccess(service.getHistoryDataRawPage(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 给定某个时间段，查询该段时间的采集数据(相对getHistoryData，明细数据)
	 *
	 * @param deviceId 设备的编码(一个实例对应多个因子类别)
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 因子编码类别
	 * @param pageIndex 分页:第几页
	 * @param pageSize 分页:每页显示多少条
	 * @param sort 排序,默认desc
	 */
	@RequestMapping(value = "findHistoryDataRawByGroup", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findHistoryDataRawByGroup(String deviceId,Long startDatetime,Long endDatetime,String[] factorCodes,Integer pageIndex,Integer pageSize,
			@RequestParam(value = "sort",required = false,defaultValue = "desc") String sort){
		// Like findHistoryDataByGroup, sort defaults to "desc" through the request parameter
		// default.
		logger.info("findHistoryDataRawByGroup, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",deviceId,startDatetime,endDatetime,JSON.toJSONString(factorCodes),pageIndex,pageSize,sort);
		try {
			if(factorCodes == null || factorCodes.length == 0){
			throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);

			return Result.newSuccess(service.findHistoryDataRawByGroup(deviceId, startDatetime, endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize, sort));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	/**
	 * 根据设备编号、因子编码、开始时间、结束时间获取明细的平均值
	 */
	@RequestMapping(value = "/avgOfRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> avgOfRaw(String deviceId,String factorCode,Long startDatetime,Long endDatetime){
		// None of the four raw aggregates (avg, max, min, sum) checks its inputs here. Null ids,
		// codes or bounds go to the service, and whatever it throws becomes a failed Result.
		logger.info("avgOfRaw,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",deviceId,factorCode,startDatetime,endDatetime);
		try {
			return Result.newSuccess(service.avgOfRaw(deviceId,factorCode,startDatetime,endDatetime));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	/**
	 * 根据设备编号、因子编码、开始时间、结束时间获取明细的最大值
	 */
	@RequestMapping(value = "/maxOfRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> maxOfRaw(String deviceId,String factorCode,Long startDatetime,Long endDatetime){
		logger.info("maxOfRaw,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",deviceId,factorCode,startDatetime,endDatetime);
		try {
			return Result.newSuccess(service.maxOfRaw(deviceId,factorCode,startDatetime,endDatetime));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	/**
	 * 根据设备编号、因子编码、开始时间、结束时间获取明细的最小值
	 */
	@RequestMapping(value = "/minOfRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> minOfRaw(String deviceId,String factorCode,Long startDatetime,Long endDatetime){
		logger.info("minOfRaw, receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",deviceId,factorCode,startDatetime,endDatetime);
		try {
			return Result.newSuccess(service.minOfRaw(deviceId,factorCode,startDatetime,endDatetime));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 根据设备编号、因子编码、开始时间、结束时间获取明细的和
	 */
	@RequestMapping(value = "/sumOfRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> sumOfRaw(String deviceId,String factorCode,Long startDatetime,Long endDatetime){
		logger.info("sumOfRaw, receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",deviceId,factorCode,startDatetime,endDatetime);
		try {
			return Result.newSuccess(service.sumOfRaw(deviceId,factorCode,startDatetime,endDatetime));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 根据设备编码、因子编码及时间求一天中最大值
	 */
	@RequestMapping(value = "/maxOfDay", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> maxOfDay(String deviceId, String factorCode, Long time){
		logger.info("maxOfDay,  receive the parameter deviceId[{}] factorCode[{}] time[{}]",deviceId,factorCode,time);
		try {
			// StringUtils.isBlank treats null, empty and whitespace-only text alike. The checks
			// run in order deviceId, factorCode, time, so only the first failing one is reported.
			if(StringUtils.isBlank(deviceId)){
					throw new DeviceFactorDataException("deviceId不能为空。");
			}
			if(StringUtils.isBlank(factorCode)){
					throw new DeviceFactorDataException("factorCode不能为空。");
			}
			if (time == null) {
				throw new DeviceFactorDataException("time不能为空。");
			}
			// time is the only instant passed to the service, which selects the day from it.
			return Result.newSuccess(service.maxOfDay(deviceId,factorCode,time));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	/**
	 * 根据设备编码、因子编码及时间求一天中最小值
	 */
	@RequestMapping(value = "/minOfDay", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> inOfDay(String deviceId,String factorCode,Long time){
		// The route is /minOfDay, taken from the annotation, so clients use that path regardless
		// of the Java method name inOfDay.
		logger.info("minOfDay, receive the parameter deviceId[{}] factorCode[{}] time[{}]",deviceId,factorCode,time);
		try {
			if(StringUtils.isBlank(deviceId)){
					throw new DeviceFactorDataException("deviceId不能为空。");
			}
			if(StringUtils.isBlank(factorCode)){
					throw new DeviceFactorDataException("factorCode不能为空。");
			}
			if (time == null) {
				throw new DeviceFactorDataException("time不能为空。");
			}
			return Result.newSuccess(service.minOfDay(deviceId,factorCode,time));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 根据设备编号、开始时间、结束时间获取该设备的明细数据个数
	 */
	@RequestMapping(value = "/countOfRawDevice", method = RequestMethod.GET)
	@ResponseBody
	public Result<Long> countOfRaw(String deviceId,Long startDatetime,Long endDatetime){
		// This overload and the next share the Java name countOfRaw but are told apart by their
		// paths. This one counts all factors of a device, and the next one adds a factor code.
		logger.info("countOfRawDevice,  receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}]",deviceId,startDatetime,endDatetime);
		try {
			if(StringUtils.isBlank(deviceId)){
					throw new DeviceFactorDataException("deviceId不能为空。");
			}
			// Only deviceId is checked. The time bounds may reach the service as null.
			long count = service.countOfRaw(deviceId,startDatetime,endDatetime);
			return Result.newSuccess(count);
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 根据设备编号、因子编码、开始时间、结束时间获取个数
	 */
	@RequestMapping(value = "/countOfRawDeviceFactor", method = RequestMethod.GET)
	@ResponseBody
	public Result<Long> countOfRaw(String deviceId,String factorCode,Long startDatetime,Long endDatetime){
		logger.info("countOfRawDeviceFactor,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",deviceId,factorCode,startDatetime,endDatetime);
		try {
			// Both identifiers must be non-blank, deviceId first. The time bounds are not checked.
			if(StringUtils.isBlank(deviceId)){
				throw new DeviceFactorDataException("deviceId不能为空。");
			}
			if(StringUtils.isBlank(factorCode)){
				throw new DeviceFactorDataException("factorCode不能为空。");
			}
			long count = service.countOfRaw(deviceId,factorCode,startDatetime,endDatetime);
			return Result.newSuccess(count);
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 查询设备明细数据的统计值
	 * @param deviceId 设备的编码
	 * @param factorCodes 因子编码
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 */
	@RequestMapping(value = "/dataOfRaw", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> dataOfRaw(String deviceId,String[] factorCodes,Long startTime,Long endTime){
		logger.info("dataOfRaw, receive the parameter  deviceId[{}] factorCodes[{}] startTime[{}] endTime[{}]",deviceId,JSON.toJSONString(factorCodes),startTime,endTime);
		try {
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Returns one statistics record per entry the service produces for the given codes and
			// time range, without any reshaping here.
			List<DeviceFactorStatisticsData> statisticsData = service.dataOfRaw(deviceId, Lists.newArrayList(factorCodes), startTime, endTime);
			return Result.newSuccess(statisticsData);
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 查询因子最新的统计数据
	 * @param deviceId 设备的编码
	 * @param factorCodes 因子编码
	 */
	@RequestMapping(value = "getFactorLatestDouData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getFactorLatestStatData(String deviceId,String[] factorCodes){
		// The logged name and the route are getFactorLatestDouData, while the Java method is
		// getFactorLatestStatData. Clients reach it only by the route.
		logger.info("getFactorLatestDouData,  receive the parameter deviceId[{}] factorCodes[{}]",deviceId,JSON.toJSONString(factorCodes));
		try {
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			return Result.newSuccess(service.getFactorLatestStatData(deviceId, Arrays.asList(factorCodes)));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 查询多设备的数据
	 * @param deviceIds 设备编码
	 * @param factorCodes 因子编码
	 */
	@RequestMapping(value = "queryMultiDeviceData", method = RequestMethod.GET)
	@ResponseBody
	public Result<QueryResult<DeviceFactorGroupData>> queryMultiDeviceData(String[] deviceIds,String[] factorCodes,Long startTime,Long endTime,Integer pageIndex,Integer pageSize){
		// Only the ids and codes are logged. The time bounds and paging parameters are omitted
		// from this log line.
		logger.info("queryMultiDeviceData,  receive the parameter deviceId[{}] factorCodes[{}]",JSON.toJSONString(deviceIds),JSON.toJSONString(factorCodes));
		try {
			// The checks run in order deviceIds, factorCodes, paging, so the first missing item
			// decides the message. The time bounds are not checked.
			if(deviceIds == null || deviceIds.length == 0){
				throw new DeviceFactorDataException("deviceIds不能为空");
			}
			if(factorCodes == null || factorCodes.length == 0){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			Utils.checkPageParam(pageIndex,pageSize);
			// Both arrays are copied into mutable lists before the service call. The service
			// result is typed as a paged QueryResult of grouped records.
			return Result.newSuccess(service.queryMultiDeviceData(Lists.newArrayList(deviceIds), Lists.newArrayList(factorCodes), startTime, endTime, pageIndex, pageSize));
		} catch (Exception e) {
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * Groups readings by acquisition time into a map from time to factor-code-to-value. For
	 * example, records (1000, A, 1.5), (1000, B, 2.0) and (2000, A, 3.0) give {1000: {A: 1.5, B:
	 * 2.0}, 2000: {A: 3.0}}. A repeated code at the same time keeps the last value seen.
	 */
	private Map<Long, Map<String, Object>> buildDeviceFactorStatData(List<DeviceFactorData> deviceFactorDataList){
		Map<Long, Map<String, Object>> mapValues = Maps.newHashMap();
		for (DeviceFactorData deviceFactorData : deviceFactorDataList) {
			long acquisitionDatetime = deviceFactorData.getAcquisitionDatetime();
			// Creates the inner map the first time a timestamp appears, so later records with that
			// time add to the same map.
			if(!mapValues.containsKey(acquisitionDatetime)){
				mapValues.put(acquisitionDatetime, Maps.newHashMap());
			}
			// String.valueOf turns the factor code into the inner key. A null code becomes the
			// text "null" instead of failing.
			mapValues.get(acquisitionDatetime).put(String.valueOf(deviceFactorData.getDeviceFactorCode()), deviceFactorData.getDeviceFactorValue());
		}
		return mapValues;
	}

	/**
	 * Flattens each reading into its own map with keys time, code and value, keeping the list's
	 * order. For example, a record with time 1000, code A and value 1.5 becomes {time: 1000, code:
	 * A, value: 1.5}. An empty input gives an empty list, and a null input throws.
	 */
	private List<Map<String,Object>> dealResult(List<DeviceFactorData> deviceFactorList){
		List<Map<String, Object>> resultList = Lists.newArrayList();
		deviceFactorList.forEach(deviceFactorData -> {
			Map<String, Object> resultMap = Maps.newHashMap();
			resultMap.put("time", deviceFactorData.getAcquisitionDatetime());
			resultMap.put("code", deviceFactorData.getDeviceFactorCode());
			resultMap.put("value", deviceFactorData.getDeviceFactorValue());
			resultList.add(resultMap);
		});
		return resultList;
	}
}
