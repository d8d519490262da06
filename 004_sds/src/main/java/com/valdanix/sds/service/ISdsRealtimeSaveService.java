/*
 * Contract for saving realtime factor readings, given either a device id with its value-time list
 * or one data DTO.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;

import java.util.List;

public interface ISdsRealtimeSaveService {
	
	public void save(String deviceId,List<CorrectDeviceFactorValueTimeDto> factorValues);
	
	public void save(CorrectDeviceFactorDatasDto sdsdto);
}
