/*
 * Declares access to per-device filtering configuration: loading and saving it by device code, and
 * getting an IFilter for one device factor.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.filtering.IFilter;
import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;

public interface IDeviceFilteringConfigService {

	/**
	 * 根据设备id获取设备因子过滤配置
	 * 
	 * @param deviceCode
	 * @return
	 */
	DeviceFilteringConfigModel getByDeviceCode(String deviceCode);

	void save(DeviceFilteringConfigModel conf);
	
	IFilter getFilter(String deviceCode, String factorCode);
	
}
