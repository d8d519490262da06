package com.valdanix.sds.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.UpdateCorrectValue;

import java.util.List;
import java.util.Map;

/**
 * Query and write operations on device factor readings. Begin and end times are epoch
 * milliseconds, as the documented methods state.
 */
public interface IDeviceFactorDataService {

	void upsert(DeviceFactorsData deviceFactorsData);
	
	void cacheDeviceFactorData(List<DeviceFactorsData> deviceFactorsDatas);

	QueryResult<List<Map<String, Object>>> getHistoryDataRaw(String deviceId, Long beginTime, Long endTime,
                                                           List<String> factorCodes, Integer pageNum, Integer pageSize, String orderBy);
	
	QueryResult<List<Map<String, Object>>> getHistoryData(String deviceId, Long beginTime, Long endTime,
			List<String> factorCodes, Integer pageNum, Integer pageSize, String orderBy);
	
	QueryResult<DeviceFactorData> getHistoryDataByDeviceCode(String deviceCode, Long beginTime, Long endTime);

	List<DeviceFactorData> getHistoryDeviceFactorData(String deviceId, Long beginTime, Long endTime, String factorCode);

	/**
	 * The aggregates return a boxed Double, which permits null, so check before unboxing.
	 */
	Double avgOfRaw(String deviceId, String factorId, Long beginTime, Long endTime);
	
	Double maxOfRaw(String deviceId, String factorId, Long beginTime, Long endTime);
	
	Double minOfRaw(String deviceId, String factorId, Long beginTime, Long endTime);
	
	Double sumOfRaw(String deviceId, String factorId, Long beginTime, Long endTime);

	/**
	 * Counts by device code only. The overload below counts by device id and factor.
	 */
	long countOfRaw(String deviceCode, Long beginTime, Long endTime);
	
	long countOfRaw(String deviceId, String factorId, Long beginTime, Long endTime);

	/**
	 * pointTime is a primitive long, so unlike the range queries it cannot be null.
	 */
	Double maxOfDay(String deviceId, String factorId, long pointTime);

	Double minOfDay(String deviceId, String factorId, long pointTime);
	
	QueryResult<List<Map<String, Object>>> getHistoryDataPage(String deviceId,
			Long beginTime, Long endTime, List<String> factorCodes,
			Integer pageNum, Integer pageSize);


	QueryResult<List<Map<String, Object>>> getHistoryDataRawPage(String deviceId, Long beginTime, Long endTime,
			List<String> factorCodes, Integer pageNum, Integer pageSize);
	
	AsResult<List<Map<String, Object>>> queryHistoryData(String deviceId,
                                                         Long beginTime, Long endTime, List<String> factorCodes,
                                                         Integer pageNum, Integer pageSize, String orderBy);

	List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCode, Long beginTime, Long endTime);

	List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> factorCodes);

	/**
	 * 根据deviceid或devicecode获取指定时间范围的原始数据，并按时间分页
	 *
	 * @param deviceId 设备id
	 * @param beginTime 开始时间（毫秒）
	 * @param endTime 结束时间（毫秒）
	 * @param factorCodes 因子编码
	 * @param pageNum 页号
	 * @param pageSize 每页最大数目
	 * @param orderBy 排序字段
	 * @return 历史实时数据
	 */
	QueryResult<List<Map<String, Object>>> findHistoryDataRawByGroup(String deviceId, Long beginTime, Long endTime,
                                                                      List<String> factorCodes, Integer pageNum, Integer pageSize, String orderBy);

	/**
	 * 根据deviceid或devicecode获取指定时间范围的原始数据，并按时间分页
	 *
	 * @param deviceId 设备id
	 * @param beginTime 开始时间（毫秒）
	 * @param endTime 结束时间（毫秒）
	 * @param factorCodes 因子编码
	 * @param pageNum 页号
	 * @param pageSize 每页最大数目
	 * @return 历史实时数据
	 */
	QueryResult<Map<String, Object>> findHistoryDataRaw(String deviceId, Long beginTime, Long endTime,
                                                        List<String> factorCodes, Integer pageNum, Integer pageSize);

	/**
	 * 根据deviceid或devicecode获取指定时间范围的数据，并按时间分页
	 *
	 * @param deviceId     设备id
	 * @param beginTime 开始时间（毫秒）
	 * @param endTime   结束时间（毫秒）
	 * @param factorCodes 因子编码
	 * @param pageNum  页号
	 * @param pageSize 每页最大数目
	 * @param orderBy 排序字段
	 * @return 历史实时数据
	 */
	QueryResult<List<Map<String, Object>>> findHistoryDataByGroup(String deviceId, Long beginTime, Long endTime,
                                                                  List<String> factorCodes, Integer pageNum, Integer pageSize, String orderBy);

	/**
	 * 根据deviceid或devicecode获取指定时间范围的数据，并按时间分页
	 *
	 * @param deviceId     设备id
	 * @param beginTime 开始时间（毫秒）
	 * @param endTime   结束时间（毫秒）
	 * @param factorCodes 因子编码
	 * @param pageNum  页号
	 * @param pageSize 每页最大数目
	 * @return 历史实时数据
	 */
	QueryResult<Map<String, Object>> findHistoryData(String deviceId, Long beginTime, Long endTime,
                                                     List<String> factorCodes, Integer pageNum, Integer pageSize);


	/**
	 * 根据时间查询小于等于该时间的最近的数据
	 */
	List<DeviceFactorData> findLatestByTime(Long time, String deviceId, List<String> factorCodes);

	int updateValue(UpdateCorrectValue data);

	/**
	 * Times and paging here are primitives and cannot be null, unlike the boxed Long and Integer
	 * arguments of the other paged queries.
	 */
	QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> factorCodes, List<String> deviceIds,
			long beginTime, long endTime, int pageNum, int pageSize);
}
