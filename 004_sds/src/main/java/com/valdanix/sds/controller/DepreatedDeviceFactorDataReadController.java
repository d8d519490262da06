/*
 * Exposes GET query endpoints under /sds/deviceFactorData that read device factor data through
 * IDeviceFactorDataReadProxy and wrap the result in Result. Each handler logs its parameters,
 * checks them, delegates to one proxy method, and turns any exception into a Result.newFaild
 * carrying the exception message, so these handlers answer failures with a failed Result rather
 * than an HTTP error. IllegalArgumentException and DeviceFactorDataException are logged as
 * warnings, and other exceptions as errors. Only getHistoryDataPage reads the active profile, to
 * answer a one-row page from the latest values.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.sds.api.util.ParamUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.lib.http.annotation.InvokeLog;
import com.valdanix.sds.aop.ParamCheck;
import com.valdanix.sds.config.SdsActiveProfileConfig;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * Description: DeviceFactorData的读服务处理接口
 *
 */
@Deprecated
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DepreatedDeviceFactorDataReadController {
	private static final Logger logger = LoggerFactory.getLogger(DepreatedDeviceFactorDataReadController.class);

	/**
	 * Read only by getHistoryDataPage, to choose the latest-value branch.
	 */
	@Autowired
	private SdsActiveProfileConfig profileConfig;
	/**
	 * Every handler delegates its query to this proxy; the handlers only check parameters and wrap
	 * the result.
	 */
	@Autowired
	private IDeviceFactorDataReadProxy service;

	/**
	 * 设备因子历史数据查询分页接口
	 * @param deviceId 设备ID
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 查询因子, 名称编码数组
	 * @param pageIndex 当前页
	 * @param pageSize 每页大小
	 * @param sort
	 * @return
	 */
	@RequestMapping(value = "/queryHistoryData", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	@ParamCheck(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	public Result<?> queryHistoryData(
			String deviceId,
			Long startDatetime,
			Long endDatetime,
			String[] factorCodes,
			Integer pageIndex,
			Integer pageSize,
			@RequestParam(required = false) String sort) {
		logger.info("queryHistoryData - deviceId:{} "
						+ "startDatetime:{} "
						+ "endDatetime:{} "
						+ "factorCodes:{} "
						+ "pageIndex:{} "
						+ "pageSize:{} "
						+ "sort:{}",
				deviceId,
				startDatetime,
				endDatetime,
				JSON.toJSONString(factorCodes),
				pageIndex, pageSize, sort);
		try {
			// factorCodes is checked first, so an empty array fails before the paging and time
			// checks; deviceId is not checked here and is passed on as given.
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			ParamUtils.checkPage(pageIndex, pageSize);
			ParamUtils.checkTime(startDatetime, endDatetime);
			// The array is copied into a mutable list for the proxy; sort is optional with no
			// default here, so it may be null.
			return Result.newSuccess(service.queryHistoryData(deviceId,
					Lists.newArrayList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		} catch (IllegalArgumentException e) {
			// Only the message is logged, at warn level and without a stack trace; the same
			// message becomes the failure text returned to the caller.
			logger.warn("queryHistoryData - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			// Any other exception is logged with its stack trace, and its message, which may be
			// null, becomes the failure text.
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 设备因子历史数据查询分页接口
	 * @param deviceId 设备ID
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 查询因子, 名称编码数组
	 * @param pageIndex 当前页
	 * @param pageSize 每页大小
	 * @return
	 */
	@RequestMapping(value = "/getHistoryData", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	public Result<?> getHistoryData(
			String deviceId,
			Long startDatetime,
			Long endDatetime,
			String[] factorCodes,
			Integer pageIndex,
			Integer pageSize,
			@RequestParam(required = false) String sort) {
		logger.info("getHistoryData - deviceId:{} "
						+ "startDatetime:{} "
						+ "endDatetime:{} "
						+ "factorCodes:{} "
						+ "pageIndex:{} "
						+ "pageSize:{} "
						+ "sort:{}",
				deviceId,
				startDatetime,
				endDatetime,
				JSON.toJSONString(factorCodes),
				pageIndex, pageSize, sort);
		try {
			//参数校验
			Assert.hasText(deviceId, "deviceId不能为空");
			// Both ends of the range must be present; Assert throws IllegalArgumentException,
			// which the first catch turns into a failed Result.
			Assert.isTrue((startDatetime != null && endDatetime != null), "开始时间或者结束时间不能为空");
			ParamUtils.checkPage(pageIndex, pageSize);
			// Checks run in a different order than in queryHistoryData: deviceId, time presence,
			// paging and range come before factorCodes, so a request with several bad parameters
			// reports the first one that fails in this order.
			ParamUtils.checkTime(startDatetime, endDatetime);
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Same arguments as queryHistoryData, but delegates to the proxy's getHistoryData.
			return Result.newSuccess(service.getHistoryData(deviceId,
					Lists.newArrayList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		} catch (IllegalArgumentException e) {
			logger.warn("getHistoryData - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 设备因子历史数据分页查询接口
	 * @param deviceId 设备ID
	 * @param startDatetime 开始时间
	 * @param endDatetime 结束时间
	 * @param factorCodes 查询因子
	 * @param pageIndex 当前页
	 * @param pageSize 每页大小
	 * @return
	 */
	@RequestMapping(value = "/getHistoryDataPage", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	public Result<?> getHistoryDataPage(
			String deviceId,
			Long startDatetime,
			Long endDatetime,
			String[] factorCodes,
			@RequestParam(value = "sort", required = false, defaultValue = "desc") String sort,
			Integer pageIndex,
			Integer pageSize) {
		// sort is left out of this log line; it defaults to desc when the request omits it.
		logger.info("getHistoryDataPage "
						+ "- deviceId[{}] "
						+ "startDatetime[{}] "
						+ "endDatetime[{}] "
						+ "factorCodes[{}] "
						+ "pageIndex[{}] "
						+ "pageSize[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize);
		try {
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// Only paging is checked; the time bounds go to the proxy unchecked, and either of
			// them may be null.
			ParamUtils.checkPage(pageIndex, pageSize);
			QueryResult<?> qr = null;
			// When profileConfig.isAli() is true, pageIndex=1 with pageSize=1 takes this branch
			// and pageIndex=1 with pageSize=2 takes the paged query; this branch reads the latest
			// values for endDatetime and ignores startDatetime and sort. The comparisons unbox
			// both Integers, so a null that reaches this line throws NullPointerException, which
			// the last catch turns into a failed Result.
			if (profileConfig.isAli() && pageIndex == 1 && pageSize == 1) {
				List<DeviceFactorValueTimeDto> dataList = service.findLatestByTime(deviceId
						, Arrays.asList(factorCodes)
						, endDatetime);

				// The latest values are grouped into lists by time, and the total passed to
				// QueryResult is the number of groups rather than a count from storage.
				List<List<DeviceFactorValueTimeDto>> list = DeviceFactorDataUtil.groupByTime(dataList);
				qr = new QueryResult<>(list, list.size());
			} else {
				// Otherwise the paged history query runs with sort, which is desc unless given.
				qr = service.getHistoryDataPage(deviceId, Lists.newArrayList(factorCodes),
						startDatetime, endDatetime, sort, pageIndex, pageSize);
			}
			return Result.newSuccess(qr);
		} catch (IllegalArgumentException e) {
			logger.warn("getHistoryDataPage - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取原始数据
	 * @param deviceId
	 * @param startDatetime
	 * @param endDatetime
	 * @param factorCodes
	 * @param pageIndex
	 * @param pageSize
	 * @param sort
	 * @return
	 */
	@RequestMapping(value = "/getHistoryDataRaw", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	public Result<?> getHistoryDataRaw(
			String deviceId,
			Long startDatetime,
			Long endDatetime,
			String[] factorCodes,
			Integer pageIndex,
			Integer pageSize,
			@RequestParam(required = false) String sort) {
		logger.info("getHistoryDataRaw, receive the parameter "
						+ "deviceId[{}] "
						+ "startDatetime[{}] "
						+ "endDatetime[{}] "
						+ "factorCodes[{}] "
						+ "pageIndex[{}] "
						+ "pageSize[{}] "
						+ "sort[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize, sort);
		try {
			//参数校验
			Assert.hasText(deviceId, "deviceId不能为空");
			// This handler requires deviceId and both time bounds, unlike getHistoryDataPage and
			// getHistoryDataRawPage, but it never calls checkTime, so the order of the bounds is
			// not checked here.
			Assert.isTrue((startDatetime != null && endDatetime != null), "开始时间或者结束时间不能为空");
			ParamUtils.checkPage(pageIndex, pageSize);
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			// sort is optional with no default, so the proxy may receive null.
			return Result.newSuccess(service.getHistoryDataRaw(deviceId,
					Lists.newArrayList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		} catch (IllegalArgumentException e) {
			logger.warn("getHistoryDataRaw - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 获取原始数据分页
	 * @param deviceId
	 * @param startDatetime
	 * @param endDatetime
	 * @param factorCodes
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	@RequestMapping(value = "/getHistoryDataRawPage", method = RequestMethod.GET)
	@ResponseBody
	@Deprecated
	@InvokeLog(startTimeStr="startDatetime", endTimeStr="endDatetime")
	@ParamCheck(startTimeStr = "startDatetime", endTimeStr = "endDatetime")
	public Result<?> getHistoryDataRawPage(
			String deviceId,
			Long startDatetime,
			Long endDatetime,
			String[] factorCodes,
			@RequestParam(value = "sort", required = false, defaultValue = "desc") String sort,
			Integer pageIndex,
			Integer pageSize) {
		logger.info("getHistoryDataRawPage, receive the parameter "
						+ "deviceId[{}] "
						+ "startDatetime[{}] "
						+ "endDatetime[{}] "
						+ "factorCodes[{}] "
						+ "pageIndex[{}] "
						+ "pageSize[{}]",
				deviceId, startDatetime, endDatetime, JSON.toJSONString(factorCodes), pageIndex, pageSize);
		try {
			// Only factorCodes and paging are checked; deviceId and the time bounds reach the
			// proxy as given, and sort defaults to desc.
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			ParamUtils.checkPage(pageIndex, pageSize);
			return Result.newSuccess(service.getHistoryDataRawPage(deviceId,
					Lists.newArrayList(factorCodes), startDatetime, endDatetime, sort, pageIndex, pageSize));
		} catch (IllegalArgumentException e) {
			logger.warn("getHistoryDataRawPage - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	@RequestMapping(value = "getFactorLatestDouData", method = RequestMethod.GET)
	@ResponseBody
	public Result<?> getFactorLatestStatData(String deviceId, String[] factorCodes) {
		logger.info("getFactorLatestDouData,  receive the parameter "
						+ "deviceId[{}] "
						+ "factorCodes[{}]",
				deviceId, JSON.toJSONString(factorCodes));
		try {
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			return Result.newSuccess(service.getFactorLatestStatData(deviceId, Arrays.asList(factorCodes)));
		} catch (IllegalArgumentException e) {
			logger.warn("getFactorLatestDouData - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

	/**
	 * 多设备因子数据分页查询
	 * @param deviceIds
	 * @param factorCodes
	 * @param startTime
	 * @param endTime
	 * @param sort
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	@Deprecated
	@RequestMapping(value = "queryMultiDeviceData", method = RequestMethod.GET)
	@ResponseBody
	@InvokeLog
	@ParamCheck
	public Result<QueryResult<DeviceFactorGroupData>> queryMultiDeviceData(
			String[] deviceIds, String[] factorCodes, Long startTime, Long endTime,
			@RequestParam(value = "sort", required = false, defaultValue = "desc") String sort,
			Integer pageIndex, Integer pageSize) {
		// Only the device ids and factor codes are logged; times, sort and paging are not.
		logger.info("queryMultiDeviceData,  receive the parameter "
						+ "deviceId[{}] "
						+ "factorCodes[{}]",
				JSON.toJSONString(deviceIds), JSON.toJSONString(factorCodes));
		try {
			// Both arrays must be non-empty, and deviceIds is checked first, so a request missing
			// both reports deviceIds.
			if (deviceIds == null || deviceIds.length == 0) {
				throw new DeviceFactorDataException("deviceIds不能为空");
			}
			if (factorCodes == null || factorCodes.length == 0) {
				throw new DeviceFactorDataException("factorCodes不能为空");
			}
			ParamUtils.checkPage(pageIndex, pageSize);
			ParamUtils.checkTime(startTime, endTime);
			// The result type is declared as QueryResult of DeviceFactorGroupData. @InvokeLog and
			// @ParamCheck name no time parameters here, and this handler's bounds are called
			// startTime and endTime rather than startDatetime and endDatetime.
			return Result.newSuccess(service.queryMultiDeviceData(Lists.newArrayList(deviceIds),
					Lists.newArrayList(factorCodes), startTime, endTime, sort, pageIndex, pageSize));
		} catch (IllegalArgumentException e) {
			logger.warn("queryMultiDeviceData - IllegalArgumentException. {}", e.getMessage());
			return Result.newFaild(e.getMessage());
		} catch (DeviceFactorDataException e) {
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}
}
