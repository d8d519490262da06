/*
 * Exposes four POST endpoints that take device-factor statistics configuration as JSON and pass it
 * unchanged to IDeviceFactorStatisticsConfigService, as a single or list save or delete. Each
 * handler logs the body, calls the service once, and turns the outcome into a Result: success when
 * the call returns, and failure carrying the exception text when it throws. Nothing is validated
 * here.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorStatisticsConfigDto;
import com.valdanix.sds.factor.service.IDeviceFactorStatisticsConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sds/deviceFactor/statistics")
public class DeviceFactorStatisticsConfigController {

	private static final Logger logger = LoggerFactory.getLogger(DeviceFactorStatisticsConfigController.class);

	@Autowired
	private IDeviceFactorStatisticsConfigService statisticsConfigService;

	@RequestMapping(value = "/save", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> save(@RequestBody DeviceFactorStatisticsConfigDto dto) {
		// The body is serialized with fastjson so the log shows the payload's field values without
		// relying on the DTO's toString.
		logger.info("save statistics, {}", JSON.toJSONString(dto));
		try {
			statisticsConfigService.save(dto);
		} catch (Exception e) {
			return Result.newFaild(e.toString());
		}
		return Result.newSuccess();
	}

	@RequestMapping(value = "/saveBatch", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> saveBatch(@RequestBody List<DeviceFactorStatisticsConfigDto> dtos) {
		logger.info("saveBatch statistics, {}", JSON.toJSONString(dtos));
		try {
			statisticsConfigService.saveBatch(dtos);
		} catch (Exception e) {
			return Result.newFaild(e.toString());
		}
		return Result.newSuccess();
	}

	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> delete(@RequestBody DeviceFactorStatisticsConfigDto dto) {
		logger.info("delete DeviceFactorStatisticsConfigDto, {}", JSON.toJSONString(dto));
		try {
			statisticsConfigService.delete(dto);
		} catch (Exception e) {
			return Result.newFaild(e.toString());
		}
		return Result.newSuccess();
	}

	@RequestMapping(value = "/deleteBatch", method = RequestMethod.POST)
	@ResponseBody
	public Result<?> deleteBatch(@RequestBody List<DeviceFactorStatisticsConfigDto> dtos) {
		logger.info("delete DeviceFactorStatisticsConfigDto, {}", JSON.toJSONString(dtos));
		try {
			statisticsConfigService.deleteBatch(dtos);
		} catch (Exception e) {
			return Result.newFaild(e.toString());
		}
		return Result.newSuccess();
	}
}
