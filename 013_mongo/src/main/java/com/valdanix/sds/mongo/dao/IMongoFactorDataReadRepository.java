/*
 * Declares read queries over stored device factor data: record counts, paged history by time range
 * or by explicit timestamps, latest values per factor, and history across several devices.
 * queryHistoryTime returns timestamps as List<Long>, the same type that queryHistory accepts as
 * timeFilters.
 */
package com.valdanix.sds.mongo.dao;

import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;

import java.util.List;

import org.springframework.data.domain.Sort;

public interface IMongoFactorDataReadRepository {

	long countOfRaw(String deviceId, long startTime, long endTime);

	long countOfRaw(String deviceId, String factorCode, long startTime, long endTime);

	/**
	 * 查询历史数据 时间
	 */
	List<Long> queryHistoryTime(String deviceId, List<String> timeFilters, long startTime, long endTime,
			Sort.Direction sortDirection, Integer page, Integer size);

	/**
	 * Selects records by a list of exact timestamps. Paging uses int startPosition and pageSize,
	 * not the boxed page and size used elsewhere.
	 */
	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeFilters, List<Long> timeFilters,
			Sort.Direction sortDirection, int startPosition, int pageSize);

	/**
	 * Same paging as the overload above, but bounded by startTime and endTime instead of a
	 * timestamp list.
	 */
	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeFilters, long startTime, long endTime,
			Sort.Direction sortDirection, int startPosition, int pageSize);

	Long countHistory(String deviceId, List<String> timeFilters, long startTime, long endTime);

	Long countHistoryByGroup(String deviceId, List<String> timeFilters, long startTime, long endTime);

	Long countHistoryNew(String deviceId, List<String> factorCodes, long startTime, long endTime);

	List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime,
			Sort.Direction sortDirection);

	List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodes);

	/**
	 * Unpaged form of the timestamp-list overload.
	 */
	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeFilters, List<Long> timeFilters,
			Sort.Direction sortDirection);

	List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodes);

	List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time);

	/**
	 * Spans several device IDs at once. page and size are boxed Integer, as in queryHistoryTime.
	 */
	List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime,
			long endTime, Sort.Direction sortDirection, Integer page, Integer size);

	Long countMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime, long endTime);
}
