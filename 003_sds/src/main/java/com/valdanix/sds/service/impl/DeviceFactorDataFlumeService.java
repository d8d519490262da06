/*
 * Accepts device factor data for storage by filling in missing acquisition times and handing the
 * records to a FlumeFileChannelWorker, instead of writing to a store directly. Both entry points
 * run beforeSave on each record before calling put, so a zero or null acquisition time is replaced
 * before the worker receives it.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.util.FlumeFileChannelWorker;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceFactorDataFlumeService {

	private Logger logger = LoggerFactory.getLogger(DeviceFactorDataFlumeService.class);
	
	@Autowired
	private FlumeFileChannelWorker flumeFileChannelWorker;
	
	public Result<?> saveDeviceFactorsData(DeviceFactorsData deviceFactorsData) {
		
		logger.trace(" sds received message : "+JSON.toJSONString(deviceFactorsData));
		beforeSave(deviceFactorsData);
		flumeFileChannelWorker.put(Collections.singletonList(deviceFactorsData));
		return Result.newSuccess();
	}
	
	public void save(List<DeviceFactorsData> deviceFactorsDataList){
		deviceFactorsDataList.forEach((sdsInputData) -> beforeSave(sdsInputData));
		flumeFileChannelWorker.put(deviceFactorsDataList);
	}
	
	private void beforeSave(DeviceFactorsData deviceFactorsData) {
		for (DeviceFactorData deviceFactorData : deviceFactorsData.getDeviceFactorDataList()) {
			// Null and 0 both count as missing and are replaced with the current epoch
			// milliseconds. The objects are changed in place, so the caller sees the new times.
			if(deviceFactorData.getAcquisitionDatetime()==null || deviceFactorData.getAcquisitionDatetime()==0l){
				deviceFactorData.setAcquisitionDatetime(System.currentTimeMillis());
			}
		}
	}
}
