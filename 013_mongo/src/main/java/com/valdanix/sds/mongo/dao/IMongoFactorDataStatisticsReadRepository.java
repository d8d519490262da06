/*
 * Declares aggregates for one device factor over a time range, including raw average, maximum,
 * minimum and sum and daily minimum and maximum, plus raw data for several factors.
 */
package com.valdanix.sds.mongo.dao;

import com.valdanix.sds.dto.DeviceFactorStatisticsData;

import java.util.List;

public interface IMongoFactorDataStatisticsReadRepository {
	Double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime);

	Double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime);

	Double minOfRaw(String deviceId, String factorCode, long startTime, long endTime);

	/**
	 * Unlike the other aggregates, this one returns a primitive double rather than a Double.
	 */
	double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime);

	Double minOfDay(String deviceId, String factorCode, long startTime, long endTime);

	Double maxOfDay(String deviceId, String factorCode, long startTime, long endTime);

	List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, long startTime,
			long endTime);
}
