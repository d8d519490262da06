/*
 * Exposes HTTP GET endpoints under /sds/deviceFactorData that compute max, min, sum, average and
 * per-code statistics of raw device factor data, plus daily max and min, through the injected
 * IDeviceFactorDataReadProxy. Each handler logs its parameters and wraps the proxy's answer in a
 * successful Result; exceptions are logged and returned as a failed Result carrying the message.
 * The range handlers pass their time bounds through unchanged, while maxOfDay and minOfDay
 * validate their inputs and turn a single timestamp into a one-day window before calling the
 * proxy.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.Result;
import com.valdanix.lib.http.annotation.InvokeLog;
import com.valdanix.sds.aop.ParamCheck;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用于统计的接口。
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataStatisticsController {
	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataStatisticsController.class);
	/**
	 * Shares the base path with DeviceFactorDataReadController, so handler paths across both
	 * classes must stay distinct for Spring to map them.
	 */
	@Autowired
	private IDeviceFactorDataReadProxy service;

	/**
	 * 获取指定设备的因子*原始数据表*的指定时间段的最大值<br>
	 * 该接口用于获取指定时间段内的历史数据的最大值<br>
	 * 
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	最大值。
	 */
	@RequestMapping(value = "/maxOfRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Double> maxOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
		// No local checks: blank IDs or null bounds go straight to the proxy, and a
		// DeviceFactorDataException it throws is logged at warn level with its stack trace and
		// returned as a failure.
		logger.info("maxOfRaw,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, factorCode, startDatetime, endDatetime);
		try{
			// The proxy's Double goes to Result.newSuccess unchanged, null included.
			return Result.newSuccess(service.maxOfRaw(deviceId, factorCode, startDatetime, endDatetime));
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备的因子*原始数据表*的指定时间段的最小值<br>
	 * 该接口用于获取指定时间段内的历史数据的最小值<br>
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	最小值
	 */
	@RequestMapping(value = "/minOfRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Double> minOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
		logger.info("minOfRaw, receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, factorCode, startDatetime, endDatetime);
		try{
			// Same flow as maxOfRaw; only the proxy method differs.
			return Result.newSuccess(service.minOfRaw(deviceId, factorCode, startDatetime, endDatetime));
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备的因子*原始数据表*的指定时间段的值总和。<br>
	 * 该接口用于获取指定时间段内的历史数据的值总和<br>
	 * 
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	值总和。
	 */
	@RequestMapping(value = "/sumOfRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Double> sumOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
		logger.info("sumOfRaw, receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, factorCode, startDatetime, endDatetime);
		try{
			// Same flow as maxOfRaw, here asking the proxy for the sum over the range.
			return Result.newSuccess(service.sumOfRaw(deviceId, factorCode, startDatetime, endDatetime));
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备的因子*原始数据表*的总体平均数。<br>
	 * 该接口用于获取指定时间段内的历史数据的总体平均数。<br>
	 * 
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	总体平均数
	 */
	@RequestMapping(value = "/avgOfRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Double> avgOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
		logger.info("avgOfRaw,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, factorCode, startDatetime, endDatetime);
		// Only a generic catch here, so every failure, a DeviceFactorDataException included, is
		// logged at error level instead of warn.
		try {
			return Result.newSuccess(service.avgOfRaw(deviceId, factorCode, startDatetime, endDatetime));
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备、多种因子的原始数据的统计数据。
	 * <p>
	 * 该接口用于获取指定时间段内的历史数据的统计数据。
	 * </p>
	 * @param deviceId	设备编码
	 * @param factorCodes	设备因子Code的集合
	 * @param startTime	起始日期，单位毫秒。
	 * @param endTime	截止日期，单位毫秒。
	 * @return	统计数据列表。
	 */
	@RequestMapping(value = "/dataOfRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog
	@ParamCheck
	public Result<?> dataOfRaw(String deviceId, String[] factorCodes, Long startTime, Long endTime) {
		logger.info("dataOfRaw, receive the parameter  deviceId[{}] factorCodes[{}] startTime[{}] endTime[{}]",
				deviceId, JSON.toJSONString(factorCodes), startTime, endTime);
		try {
			// A null or empty code array is rejected before the proxy is called and returned as a
			// failed Result with this message.
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// Lists.newArrayList copies the array into a new mutable ArrayList, keeping request
			// order and duplicates; the proxy returns one statistics entry list for the given
			// codes.
			List<DeviceFactorStatisticsData> statisticsData = service.dataOfRaw(deviceId, Lists.newArrayList(factorCodes), startTime, endTime);
			return Result.newSuccess(statisticsData);
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备的因子数据的一天的最大值<br>
	 * 该接口用于获取指定时间一天内的历史数据的最大值 <br>
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param time	指定时间（x月x日，y时y分，精度到毫秒），起始日期，单位毫秒。
	 * @return	最大值。
	 */
	@RequestMapping(value = "/maxOfDay", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> maxOfDay(String deviceId, String factorCode, Long time) {
		// Unlike the range handlers, this one takes a single timestamp and carries no time-range
		// annotations, so its own checks below are the only ones shown.
		logger.info("maxOfDay,  receive the parameter deviceId[{}] factorCode[{}] time[{}]",
				deviceId, factorCode, time);
		try {
			// Checks run in order device, factor code, time, and the first failure stops the rest,
			// so only one message is ever returned.
			if( StringUtils.isBlank(deviceId) ){
				throw new DeviceFactorDataException("deviceId不能为空。");
			}
			
			if( StringUtils.isBlank(factorCode) ){
				throw new DeviceFactorDataException("factorCode不能为空。");
			}
			
			// A null time is rejected here, before any day window is built from it.
			if( time == null ){
				throw new DeviceFactorDataException("time不能为空。");
			}
			
			// Rounds the timestamp down to midnight of its day in the JVM's default time zone, and
			// the end is midnight of the next day: 14:30 gives 00:00 that day to 00:00 the day
			// after, normally 24 hours apart but 23 or 25 across a daylight-saving change.
			long startTime = (new DateTime(time)).dayOfYear().roundFloorCopy().getMillis();
			long endTime = (new DateTime(startTime)).plusDays(1).getMillis();
			return Result.newSuccess(service.maxOfDay(deviceId, factorCode, startTime, endTime));
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取指定设备的因子数据，一天的最小值<br>
	 * 该接口用于获取指定时间一天内的历史数据的最小值<br>
	 * 
	 * @param deviceId	设备编码
	 * @param factorCode	设备因子Code
	 * @param time	指定时间（x月x日，y时y分，精度到毫秒），起始日期，单位毫秒。
	 * @return	最小值
	 */
	@RequestMapping(value = "/minOfDay", method = RequestMethod.GET)
	@ResponseBody
	public Result<Double> minOfDay(String deviceId, String factorCode, Long time) {
		logger.info("minOfDay, receive the parameter deviceId[{}] factorCode[{}] time[{}]",
				deviceId, factorCode, time);
		try {
			// Same validation order as maxOfDay: device, factor code, then time.
			if( StringUtils.isBlank(deviceId) ){
				throw new DeviceFactorDataException("deviceId不能为空。");
			}
			
			if( StringUtils.isBlank(factorCode) ){
				throw new DeviceFactorDataException("factorCode不能为空。");
			}
			
			if( time == null ){
				throw new DeviceFactorDataException("time不能为空。");
			}
			
			// Same one-day window as maxOfDay; a timestamp exactly at midnight stays at that
			// midnight, so the window starts there rather than the day before.
			long startTime = (new DateTime(time)).dayOfYear().roundFloorCopy().getMillis();
			long endTime = (new DateTime(startTime)).plusDays(1).getMillis();
			return Result.newSuccess(service.minOfDay(deviceId, factorCode, startTime, endTime));
		} catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}
}
