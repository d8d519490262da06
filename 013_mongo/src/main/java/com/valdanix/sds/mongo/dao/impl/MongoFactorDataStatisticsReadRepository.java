/*
 * Computes statistics over raw data in the "device_data" collection. Most methods pass that
 * collection name to an inherited aggregate of the same name. The average is built here from two
 * separate inherited queries. dataOfRaw turns inherited map-reduce output into DTOs. The bean
 * shares the activation condition of the read repository.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.mongo.dto.ValueMap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.stereotype.Repository;

/**
 * 历史数据统计的 mongodb 实现
 *
 */
@Repository
@ConditionalOnExpression("'${sds.read.storage.databases.mongodb.enabled}'.equals('true') and !${sds.split.month}")
public class MongoFactorDataStatisticsReadRepository extends AbstractMongoFactorDataStatisticsReadRepository{


	@Autowired
	public MongoFactorDataStatisticsReadRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		// The sum and the count are two separate queries over the same device, factor and time
		// range. Both must use identical filters for the average to be meaningful.
		double sum = sumOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
		long count = countOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
		// For example, a sum of 10.5 over 4 records gives 2.625. With no records the count is 0,
		// and since the division is done in double, the result is NaN when the sum is 0 and
		// Infinity when it is not.
		double re = sum / count;
		// The raw quotient is passed to the inherited digitalProcessing together with the fixed
		// arguments 2 and 4.
		return digitalProcessing(re,2,4);
	}

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		return maxOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
	}

	@Override
	public Double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		return minOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
	}

	@Override
	public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		return sumOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
	}

	@Override
	public Double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		return minOfDay(deviceId, factorCode, "device_data", startTime, endTime);
	}

	@Override
	public Double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		return maxOfDay(deviceId, factorCode, "device_data", startTime, endTime);
	}

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, long startTime,
			long endTime) {
		// The map-reduce output is read directly. Each result's value object converts itself into
		// one DeviceFactorStatisticsData, and results are appended in the order they are iterated.
		MapReduceResults<ValueMap> reduceResults = dataOfRaw(deviceId, factorCodeList, "device_data", startTime, endTime);
		List<DeviceFactorStatisticsData> list = Lists.newArrayList();
		for(ValueMap valueMap : reduceResults){
			DeviceFactorStatisticsData data = valueMap.getValue().convertTo();
			list.add(data);
		}
		return list;
	}
}
