/*
 * Reads a device's stored history for a time range, oldest first, and publishes each reading again
 * as its own message. The read goes through the factor data service, and the publishing goes
 * through the message publish service.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.MsgPublishService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RePushService {
	private final Logger logger = LoggerFactory.getLogger(RePushService.class);
	@Autowired
	private IDeviceFactorDataService factorDataService;
	@Autowired
	private MsgPublishService msgPublishService;

	// 批量重推, 单条发布失败时记录日志并继续
	public void rePushData(String deviceId, Long startTime, Long endTime) {
		// Ascending order means the oldest readings are published first.
		String sort = "asc";
		List<DeviceFactorData> deviceFactorData = factorDataService.getHistoryDeviceFactorData(deviceId, startTime,
				endTime, sort);
		for (DeviceFactorData datas : deviceFactorData) {
			// Each reading is wrapped in its own message with a single-entry list, so there is one
			// publish per reading.
			DeviceFactorsData data = new DeviceFactorsData();
			data.setDeviceCode(datas.getDeviceId());
			data.getDeviceFactorDataList().add(datas);
			try {
				msgPublishService.publish(data);
			} catch (Exception e) {
				// The payload is logged as JSON so the lost reading can be found. It is not
				// retried.
				logger.error("Exception on publishing to kafka. data: " + JSON.toJSONString(data), e);
			}
		}
	}

}
