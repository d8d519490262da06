/*
 * Declares the realtime-data operations: reading current factor values per device, singly, in
 * batch or paged, and refreshing the realtime view from new factor data.
 */
package com.valdanix.sds.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.List;
import java.util.Map;

public interface ISdsRealtimeService {

	/**
	 * As an interface field this is implicitly public, static and final, and shared by every
	 * implementation.
	 */
	Long clearance = 28800000L;

	/**
	 * 根据设备ID获取设备实时采集因子数据
	 */
	List<Map<String,Object>> getRealTimeData(String deviceId);

	Map<String,Object> getRealTimeDataBatch(String[] deviceId);
	
	void refreshCache(String deviceId, List<DeviceFactorData> factorDataList);

	void refreshByModel(String deviceId, List<DeviceDataModel> models);

    void refreshWithCorrect(String deviceId, List<DeviceFactorData> models);

    QueryResult<SdsRealTimeDataDto> getPageRealTimeDataBatch(List<String> deviceId, Integer page, Integer pageSize, String orderBy, String orderType);
}
