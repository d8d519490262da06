/*
 * Loads the device factor models that have a formula from the repository and hands them to the
 * data service to be saved.
 */
package com.valdanix.sds.job.statistics;

import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.IDeviceFactorDataService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 计算所有设备的计算公式指标
 * 
 */
@Component
public class DeviceFactorDataFormulaJob {

	@Autowired
	private IDeviceFactorDataService deviceFactorDataService;
	
	@Autowired
	private IDeviceFactorRepository deviceFactorRepository;
	
	public void doJob() {
		List<DeviceFactorModel> list = deviceFactorRepository.findFormulaNotNull();
		// The whole query result goes to the service in one call, so any per-model work happens
		// inside saveByDeviceFactorModel.
		deviceFactorDataService.saveByDeviceFactorModel(list);
	}
}
