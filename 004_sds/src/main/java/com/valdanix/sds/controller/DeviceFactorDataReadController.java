/*
 * Exposes HTTP GET endpoints under /sds/deviceFactorData that read device factor values through
 * the injected IDeviceFactorDataReadProxy and wrap every answer in a Result. Each handler logs its
 * parameters, runs a few local checks on factor codes, device IDs or paging, calls one proxy
 * method and returns that value as a success. Exceptions never leave a handler:
 * IllegalArgumentException and DeviceFactorDataException are logged at warn level, anything else
 * at error level, and each becomes a failed Result carrying the exception message. Only
 * getHistoryDataByDeviceId reshapes the proxy's output, through translate; the other handlers
 * return it unchanged.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.sds.api.util.ParamUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.lib.http.annotation.InvokeLog;
import com.valdanix.sds.aop.ParamCheck;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用于读取的接口。
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataReadController {
	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataReadController.class);
	
	/**
	 * Single proxy shared by every handler in this class; Spring injects it, so the controller
	 * only works when created as a Spring bean.
	 */
	@Autowired
	private IDeviceFactorDataReadProxy service;

	/**
	 * 查询历史数据。<br>
	 * 该接口用于查询指定时间范围段内的历史数据<br>
	 * @param deviceId	设备ID
	 * @param startTime	时间段起，时间戳，单位毫秒。
	 * @param endTime	时间段止，时间戳，单位毫秒。
	 * @param sort	排序方式，asc  升序、 desc 降序。默认降序。
	 * @return	是否查询成功，成功后的内容为	{@link QueryResult}。
	 */
	@RequestMapping(value = "/getHistoryDataByDeviceId", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog
	@ParamCheck
	public Result<QueryResult<DeviceFactorData>> getHistoryDataByDeviceId(String deviceId, Long startTime, Long endTime,
			@RequestParam(value="sort", required=false, defaultValue="desc") String sort) {
		// sort falls back to "desc" when the request omits it, while deviceId, startTime and
		// endTime arrive as null if absent; this method itself does not check them before the
		// proxy call.
		logger.info("getHistoryDataByDeviceId - deviceId:{} startTime:{} endTime:{} sort:{}", deviceId, startTime, endTime, sort);
		try{
			// 调用业务方法
			QueryResult<DeviceFactorValueTimeDto> qr = service.getHistoryDataByDeviceCode(deviceId, startTime, endTime, sort);
			// The proxy returns DeviceFactorValueTimeDto items; translate rebuilds them as
			// DeviceFactorData for the response, and a null proxy result becomes an empty page
			// rather than a null payload.
			return Result.newSuccess(translate(qr));
		}catch( IllegalArgumentException e ){
			// Argument errors are logged with their message only, without a stack trace, unlike
			// the two catches below; the specific catches must stay ahead of the final Exception
			// catch to take effect.
			logger.warn("getHistoryDataByDeviceId - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			// Any other failure is logged with its stack trace at error level; the caller still
			// gets a failed Result, whose message is null if the exception carried none.
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}
	
	/*
	 * 将对象{@link DeviceFactorValueTimeDto} 转换为 {@link DeviceFactorData} 
	 */
	private QueryResult<DeviceFactorData> translate(QueryResult<DeviceFactorValueTimeDto> qr){
		// totalCount comes from the proxy's row count, not from the list size, so a page can hold
		// fewer items than the total: rowCount 120 with 20 items yields 20 DeviceFactorData and a
		// total of 120.
		long totalCount = 0;
		List<DeviceFactorData> dataList = Lists.newArrayList();
		// A null query result skips everything and yields an empty list with total 0.
		if( qr != null ){
			totalCount = qr.getRowCount();
			// Null or empty item lists are skipped; otherwise items are copied in the proxy's
			// order, field by field as device ID, code, value and time.
			if( CollectionUtils.isNotEmpty(qr.getItems()) ){
				for( DeviceFactorValueTimeDto dto : qr.getItems() ){
					dataList.add(new DeviceFactorData(dto.getDeviceId(), dto.getCode(), dto.getValue(), dto.getTime()));
				}
			}
		}
		return new QueryResult<DeviceFactorData>(dataList, totalCount);
	}
	
	/**
	 * 查询指定时间点的值，如果未指定时间点的值，则查询最近时间、小于 当前时间点的值。<br>
	 * @param time	时间点，时间戳，单位毫秒
	 * @param deviceId	设备ID
	 * @param factorCodes	因子集合
	 * @return	是否查询成功，成功后的内容为	{@link Map<String,DeviceFactorValueTimeDto>}
	 */
	@RequestMapping(value = "findLatestByTime", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> findLatestByTime(Long time, String deviceId, String[] factorCodes) {
		// factorCodes is logged as JSON so the array contents show instead of an array reference;
		// a null array logs as null.
		logger.info("findLatestByTime - time:{} deviceId:{} factorCodes:{}", time, deviceId, JSON.toJSONString(factorCodes));
		try{
			// A null or empty code array is rejected before the proxy is called; the
			// DeviceFactorDataException is caught below, logged at warn level and returned as a
			// failed Result with this message.
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// Arrays.asList wraps the request array as a fixed-size list without copying, keeping
			// request order and duplicates; the proxy takes deviceId, codes, time, a different
			// order from this method's parameters, and time may be null.
			return Result.newSuccess(service.findLatestByTime(deviceId, Arrays.asList(factorCodes), time));
		}catch( IllegalArgumentException e ){
			logger.warn("findLatestByTime - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}
	
	/**
	 * 根据时间段，查询指定因子序列的数据。<br>
	 * @param deviceId	设备ID
	 * @param startDatetime	时间段开始时间戳，单位毫秒。
	 * @param endDatetime	时间段结束时间戳，单位毫秒。
	 * @param factorCodes	因子Code序列
	 * @param sort	排序方式，asc 升序、 desc 降序。默认降序。
	 * @return	是否查询成功，成功后内容为	{@link QueryResult<DeviceFactorValueDto>}
	 */
	@RequestMapping(value = "findHistoryData", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<?> findHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes,
			@RequestParam(value="sort", required=false, defaultValue="desc") String sort, Integer pageIndex, Integer pageSize) {
		logger.info("findHistoryData - deviceId:{} startDatetime:{} endDatetime:{} factorCodes:{} sort:{} pageIndex:{} pageSize:{}", 
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), sort, pageIndex, pageSize);
		try{
			// Same empty-code rule as findLatestByTime; it runs first, so a missing code list is
			// reported before any paging or time problem.
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// Paging is checked before the time range, so when both are bad only the paging
			// failure reaches the caller; any IllegalArgumentException thrown here becomes a
			// failed Result with its message.
			ParamUtils.checkPage(pageIndex, pageSize);
			ParamUtils.checkTime(startDatetime, endDatetime);
			
			// 调用业务方法
			return Result.newSuccess(service.findHistoryData(deviceId, 
					Arrays.asList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		}catch( IllegalArgumentException e ){
			logger.warn("findHistoryData - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch( Exception e ){
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 根据时间段，查询指定因子序列的分组数据。<br>
	 * 
	 * @param deviceId	设备ID
	 * @param startDatetime	时间段开始时间戳，单位毫秒。
	 * @param endDatetime	时间段结束时间戳，单位毫秒。
	 * @param factorCodes	因子code序列
	 * @param pageIndex	页数
	 * @param pageSize	每页记录数，
	 * @param sort	排序方式，asc 升序、 desc 降序。默认降序。
	 * @return	是否查询成功，成功后内容为	{@link QueryResult<DeviceFactorValueDto>}
	 */
	@RequestMapping(value = "findHistoryDataByGroup", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<?> findHistoryDataByGroup(String deviceId, Long startDatetime, Long endDatetime, 
			String[] factorCodes, Integer pageIndex, Integer pageSize,
			@RequestParam(value="sort", required=false, defaultValue="desc") String sort) {
		logger.info(
				"findHistoryDataByGroup, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize, sort);
		try {
			// Codes are checked before paging, as in the other history handlers.
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// Unlike findHistoryData, only paging is checked here; the time range goes to the
			// proxy without a check from this method.
			ParamUtils.checkPage(pageIndex, pageSize);
			// sort sits between the time range and paging in the proxy call, although it comes
			// last among this method's parameters.
			return Result.newSuccess(service.findHistoryDataByGroup(deviceId, Arrays.asList(factorCodes), startDatetime, endDatetime, sort, pageIndex,
							pageSize));
		}catch( IllegalArgumentException e ){
			logger.warn("findHistoryDataByGroup - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 根据时间段，查询指定因子序列的原始历史数据列表。<br>
	 * 
	 * @param deviceId	设备ID
	 * @param startDatetime	时间段开始时间戳，单位毫秒。
	 * @param endDatetime	时间段结束时间戳，单位毫秒。
	 * @param factorCodes	因子code序列
	 * @param pageIndex	页数
	 * @param pageSize	每页记录数，
	 * @param sort	排序方式，asc 升序、 desc 降序。默认降序。
	 * @return	是否查询成功，成功后内容为	{@link QueryResult<DeviceFactorValueDto>}
	 */
	@RequestMapping(value = "findHistoryDataRaw", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<?> findHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes,
			@RequestParam(value="sort", required=false, defaultValue="desc") String sort, 
			Integer pageIndex, Integer pageSize) {
		// sort is left out of this log line even though it is passed on to the proxy.
		logger.info(
				"findHistoryDataRaw - receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize);
		try {
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// As in findHistoryDataByGroup, paging is the only check after the code list; the time
			// bounds reach the proxy as received.
			ParamUtils.checkPage(pageIndex, pageSize);
			return Result.newSuccess(
							service.findHistoryDataRaw(deviceId, Arrays.asList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		}catch( IllegalArgumentException e ){
			logger.warn("findHistoryDataRaw - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 根据时间段，查询指定因子序列的原始历史数据的分组列表。<br>
	 * 
	 * @param deviceId	设备ID
	 * @param startDatetime	时间段开始时间戳，单位毫秒。
	 * @param endDatetime	时间段结束时间戳，单位毫秒。
	 * @param factorCodes	因子code序列
	 * @param pageIndex	页数
	 * @param pageSize	每页记录数，
	 * @param sort	排序方式，asc 升序、 desc 降序。默认降序。
	 * @return	是否查询成功，成功后内容为	{@link QueryResult<DeviceFactorValueDto>}
	 */
	@RequestMapping(value = "findHistoryDataRawByGroup", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<?> findHistoryDataRawByGroup(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, 
			Integer pageIndex, Integer pageSize,
			@RequestParam(value="sort", required=false, defaultValue="desc") String sort) {
		logger.info(
				"findHistoryDataRawByGroup, receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}] factorCodes[{}] pageIndex[{}] pageSize[{}] sort[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize, sort);
		try {
			if( factorCodes == null || factorCodes.length == 0 ){
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			
			// Same validation order as findHistoryDataRaw: codes, then paging, then the proxy
			// call.
			ParamUtils.checkPage(pageIndex, pageSize);
			return Result.newSuccess(
							service.findHistoryDataRawByGroup(deviceId, Arrays.asList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		}catch( IllegalArgumentException e ){
			logger.warn("findHistoryDataRawByGroup - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取数据条数（仅仅统计原始数据表）。<br>
	 * 该接口用于统计 指定设备、 时间段 的数据数量。<br>
	 * 
	 * @param deviceId	设备编码
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	是否查询成功，成功后内容为数量值。
	 */
	@RequestMapping(value = "/countOfRawDevice", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Long> countOfRaw(String deviceId, Long startDatetime, Long endDatetime) {
		// Two handlers share the Java name countOfRaw but map to different paths; this one counts
		// by device alone, over every factor code.
		logger.info("countOfRawDevice,  receive the parameter deviceId[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, startDatetime, endDatetime);
		try {
			// isBlank rejects null, empty and whitespace-only IDs; the time bounds are passed on
			// as received and may be null.
			if( StringUtils.isBlank(deviceId) ){
				throw new DeviceFactorDataException("deviceId不能为空。");
			}
			
			// Assigning to a primitive long means a null from the proxy would throw a
			// NullPointerException, which the final catch turns into a failed Result.
			long count = service.countOfRaw(deviceId, startDatetime, endDatetime);
			return Result.newSuccess(count);
		}catch( IllegalArgumentException e ){
			logger.warn("countOfRawDevice - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取数据条数（仅仅统计原始数据表）。<br>
	 * 该接口用于统计 指定设备、因子编码、 时间段 的数据数量。<br>
	 * 
	 * @param deviceId	设备编码
	 * @param factorCode	因子Code
	 * @param startDatetime	起始日期，单位毫秒。
	 * @param endDatetime	截止日期，单位毫秒。
	 * @return	是否查询成功，成功后内容为数量值。
	 */
	@RequestMapping(value = "/countOfRawDeviceFactor", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr="startDatetime", endTimeStr="endDatetime")
	public Result<Long> countOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
		logger.info(
				"countOfRawDeviceFactor,  receive the parameter deviceId[{}] factorCode[{}] startDatetime[{}] endDatetime[{}]",
				deviceId, factorCode, startDatetime, endDatetime);
		try {
			// The device is checked before the factor code, so when both are blank only the device
			// message is returned.
			if( StringUtils.isBlank(deviceId) ){
				throw new DeviceFactorDataException("deviceId不能为空。");
			}
			
			if( StringUtils.isBlank(factorCode) ){
				throw new DeviceFactorDataException("factorCode不能为空。");
			}
			
			// Resolves to the four-argument proxy overload, which also narrows the count to one
			// factor code.
			long count = service.countOfRaw(deviceId, factorCode, startDatetime, endDatetime);
			return Result.newSuccess(count);
		}catch( IllegalArgumentException e ){
			logger.warn("countOfRawDeviceFactor - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		}catch( DeviceFactorDataException e ){
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}
}
