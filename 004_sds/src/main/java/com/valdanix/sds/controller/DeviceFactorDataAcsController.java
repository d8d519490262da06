/*
 * Receives batches of real-time device factor values over HTTP POST, validates and pre-processes
 * them with DeviceFactorDataUtil, then hands them to DeviceFactorDataAcsService.receive.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.DeviceFactorDataAcsService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 设备因子实时数据接口
 *
 */
@Controller
@RequestMapping("/sds/data/acs")
public class DeviceFactorDataAcsController {

	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataAcsController.class);

	@Autowired
	private DeviceFactorDataAcsService service;

	/**
	 * 接收实时数据
	 * 
	 @param list
	 * @return
	 */
	@RequestMapping(value = "receive", method = RequestMethod.POST)
    @ResponseBody
	public Result<?> receive(@RequestBody List<DeviceFactorValueTimeDto> list) {
		logger.info("receive - {}", JSON.toJSONString(list));
		try {
			// The check runs before the service call, so a list it rejects is never passed on.
			DeviceFactorDataUtil.checkAndPreProcess(list);
			service.receive(list);
			return Result.newSuccess();
		} catch (DeviceFactorDataException e) {
			// Validation failures are logged at warn and any other exception at error; both return
			// a failed Result with the exception message instead of an HTTP error.
			logger.warn(e.toString(), e);
			return Result.newFaild(e.getMessage());
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return Result.newFaild(e.getMessage());
		}
	}

}
