/*
 * Keeps the deprecated data-upload endpoints under /sds/deviceFactorData, accepting either one
 * device's data or a "params" array covering several devices. Each endpoint validates every
 * device's factor data list through DeviceFactorDataUtil. Single payloads are wrapped with
 * Collections.singletonList, and the list goes to DeviceFactorDataAcsService.receiveOld rather
 * than the receive method used by DeviceFactorDataAcsController. Validation exceptions are logged
 * at warn and all others at error; both come back as a failed Result with the exception's message.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.DeviceFactorDataAcsService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 设备因子采集数据接收
 *
 */
@Deprecated
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataOldAcsController {

	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataOldAcsController.class);

	@Autowired
	private DeviceFactorDataAcsService acsService;

	/**
	 * 接收单个设备的上报数据
	 * @param data 单个设备的上报数据
	 * @return
	 */
	@Deprecated
	@RequestMapping(value = "/addData", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> addData(@RequestBody DeviceFactorsData data) {
		logger.info("addData - {}", JSON.toJSONString(data));
		try {
			// A null body makes this call throw a NullPointerException, which the generic catch
			// reports as a failed Result.
			checkAndPreProcessData(data.getDeviceFactorDataList());
			// Wrapped in a one-element list so single-device and multi-device uploads share the
			// same service method.
			acsService.receiveOld(Collections.singletonList(data));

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
	 * 接收多个设备的上报数据
	 * @param factorsDataMap
	 * @return
	 */
	@Deprecated
	@RequestMapping(value = "/addDeviceFactorsData", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> addDeviceFactorsData(@RequestBody Map<String, DeviceFactorsData[]> factorsDataMap) {
		logger.info("addDeviceFactorsData - {}", JSON.toJSONString(factorsDataMap));
		try {
			// Same "params" handling as the cacheData endpoint in
			// DeviceFactorDataMaintainController, but the data goes to receiveOld instead of a
			// save service.
			if (!factorsDataMap.containsKey("params")) {
				throw new DeviceFactorDataException("params is not existed");
			}

			List<DeviceFactorsData> factorsDataList = Lists.newArrayList(factorsDataMap.get("params"));

			if (factorsDataList.isEmpty()) {
				throw new DeviceFactorDataException("params is empty");
			}

			checkParam(factorsDataList);
			acsService.receiveOld(factorsDataList);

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
	 * 单个设备新上报数据
	 * @param factorsData
	 * @return
	 */
	@Deprecated
	@RequestMapping(value = "upsertDeviceFactorsData", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> upsertDeviceFactorsData(@RequestBody DeviceFactorsData factorsData) {
		logger.info("upsertDeviceFactorsData - {}", JSON.toJSONString(factorsData));
		try {
			checkAndPreProcessData(factorsData.getDeviceFactorDataList());

			// Fills a missing device code from the first data item's device id. This runs after
			// validation; an empty list would make get(0) throw IndexOutOfBoundsException, which
			// the generic catch reports.
			if (factorsData.getDeviceCode() == null) {
				factorsData.setDeviceCode(factorsData.getDeviceFactorDataList().get(0).getDeviceId());
			}

			acsService.receiveOld(Collections.singletonList(factorsData));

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
		// Repeats the empty check so this method holds on its own for any caller.
		if (factorsDataList.isEmpty()) {
			throw new DeviceFactorDataException("params is empty");
		}

		for (DeviceFactorsData data : factorsDataList) {
			checkAndPreProcessData(data.getDeviceFactorDataList());
		}
	}

	private void checkAndPreProcessData(List<DeviceFactorData> factorDataList) {
		// Delegates to the shared utility, so these endpoints apply the same checks as
		// DeviceFactorDataMaintainController.
		DeviceFactorDataUtil.checkAndPreProcessData(factorDataList);
	}
}
