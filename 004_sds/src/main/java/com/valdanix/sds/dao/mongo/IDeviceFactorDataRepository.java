/*
 * Declares the MongoDB data access for device factor readings: time-window aggregates per device
 * and factor, paged history queries, counts, saves and upserts, and several listing methods.
 * Implementations supply every method except one default method. That method builds per-factor
 * averages or sums on top of the five-argument getStatisticsDeviceFactorData overload that starts
 * with a String. Several queries take a collection name, so the caller chooses which collection is
 * read.
 */
package com.valdanix.sds.dao.mongo;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import com.valdanix.sds.exception.DeviceFactorDataException;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.mongodb.core.DocumentCallbackHandler;

/**
 * @Description 因子数据
 */
public interface IDeviceFactorDataRepository {
	/**
	 * 设备各因子最新的数据
	 */
	List<DeviceDataModel> getLastDeviceFactorData(String deviceId);

	/**
	 * 平均值
	 */
	Double avgOfRaw(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 最大值
	 */
	Double maxOfRaw(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 最小值
	 */
	Double minOfRaw(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 求和
	 */
	double sumOfRaw(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 指定设备数据条数 按时间
	 */
	long countOfRaw(String deviceId, long time, long lastInterval);
	
	/**
	 * 指定设备指定因子数据条数 按时间
	 */
	long countOfRaw(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 指定设备指定因子数据的日最小值
	 */
	Double minOfDay(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * 指定设备指定因子数据的日最大值
	 */
	Double maxOfDay(String deviceId, String factorCode, long time, long lastInterval);

	/**
	 * limit and offset are boxed Integer here and in queryMultiDataHistory, so callers may pass
	 * null, unlike the int paging of queryHistory.
	 */
	List<Long> queryHistoryTime(String deviceId, List<String> factorCodes, long startTime, long endTime, Integer limit, Integer offset);

	/**
	 * The queryHistory overloads differ in how rows are selected: this one by a list of
	 * timestamps, the next by a start and end time, and the one further down by timestamps without
	 * paging.
	 */
	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> timeList, int limit, int offset, String collectionName);

	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, long startTime, long endTime, int limit, int offset, String collectionName);

	Long countHistory(String deviceId, List<String> factorCodes, long startTime, long endTime);
	Long countHistoryByGroup(String deviceId, List<String> factorCodes, long startTime, long endTime);
    Long countHistoryNew(String deviceId, List<String> factorCodes, long startTime, long endTime);

	void saveFactorData(List<DeviceDataModel> saveList);

	List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime);
	
	List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime, String factorName);

	List<DeviceFactorData> getStatisticsDeviceFactorData(String userId, List<String> deviceIds, long startTime, long endTime, boolean addDeviceCode);
	
	List<DeviceFactorData> getStatisticsDeviceFactorData(List<String> userIds, List<String> deviceIds, long startTime, long endTime, boolean addDeviceCode);

	List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, long time, long lastNMinute);

    List<DeviceFactorData> getStatisticsDeviceFactorDifData(String userId, String factorCode1, List<String> deviceIds, long startTime, long endTime, int type);

	/**
	 * Average (type 1) or sum (type 3) of each factor's corrected values over the range.
	 */
	default List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceId, String deviceType, List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType) {
		// The type is checked before any query, so an unsupported value such as 2 throws without
		// reaching the database.
		if (statisticsType != 1 && statisticsType != 3) {
			throw new DeviceFactorDataException("统计类型不正确");
		}
		// Rows are grouped by factor code, and each value goes through String.valueOf and
		// Double.parseDouble, so a null or non-numeric value throws NumberFormatException and
		// aborts the whole call.
		Map<String, DoubleSummaryStatistics> statistics = getStatisticsDeviceFactorData(deviceId, deviceFactorList, startDatetime, endDatetime, false)
				.stream().collect(Collectors.groupingBy(DeviceFactorData::getDeviceFactorCode,
						Collectors.summarizingDouble(data -> Double.parseDouble(String.valueOf(data.getDeviceFactorValue())))));
		// Example: values 2, 4 and 9 for one code give 5.0 with type 1 and 15.0 with type 3. The
		// list has one entry per code, in no guaranteed order, because groupingBy builds a
		// HashMap.
		return statistics.entrySet().stream().map(entry -> {
			DeviceFactorData data = new DeviceFactorData(deviceId, entry.getKey(),
					statisticsType == 1 ? entry.getValue().getAverage() : entry.getValue().getSum(), null);
			// deviceType plays no part in the query; it is only copied onto each result row.
			data.setDeviceType(deviceType);
			return data;
		}).collect(Collectors.toList());
	}

	List<List<DeviceFactorData>> getFactorLatestStatData(String userId, List<String> deviceIdList);

	List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> timeList, String collectionName);

	List<DeviceDataModel> findLatestByTime(Long time, String deviceType, List<String> factorCodes);

	void saveIfAbsent(DeviceDataModel deviceDataModel);

	void upsert(DeviceDataModel deviceDataModel);

	void upsertBulk(List<DeviceDataModel> devices);

	/**
	 * startTime and endTime are boxed Long here and in listDataByValue, so null can be passed.
	 */
	Long countDataByValue(String deviceId, List<String> factorCodes, Long startTime, Long endTime);

	/**
	 * The rows countDataByValue counts, oldest first, one page of them (pageNo from 1).
	 */
	List<DeviceDataModel> listDataByValue(String factorCode, List<String> values, Long startTime, Long endTime, int pageNo, int pageSize);

	List<DeviceDataModel> listOfData(Long date, long skip, int limit, int size);

	List<DeviceDataModel> listGteId(String collectionName, int limit, String startId);

	List<DeviceDataModel> listLteId(String collectionName, int limit, String startId);

	/**
	 * Matches are handed to the callback's processDocument one at a time instead of being returned
	 * as a list.
	 */
	void findByObjectIdTime(long startTime, long endTime, DocumentCallbackHandler callbackHandler);

	void saveFilteredFactorData(List<DeviceDataModel> saveList);

	List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time);

	List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIdList, List<String> factorCodes,
                                             long startTime, long endTime, Integer limit, Integer offset);

    Long countMultiDataHistory(List<String> types, List<String> factorCodes, long startTime, long endTime);
}
