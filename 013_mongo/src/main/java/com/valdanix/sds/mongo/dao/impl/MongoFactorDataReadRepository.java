/*
 * Serves history reads from the single MongoDB collection "device_data". Each public method passes
 * that name, and usually a row offset, to the inherited query of the same or a similar name. The
 * bean is created only when the read-side mongodb flag is the string "true" and sds.split.month is
 * false. The paged methods turn a 1-based page number into an offset as (pageNo - 1) * pageSize,
 * so pageNo 3 with pageSize 20 skips 40 rows. A null Integer pageNo or pageSize throws
 * NullPointerException on unboxing.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

/**
 * 读取历史数据的 mongodb 实现
 *
 */
@Repository
@ConditionalOnExpression("'${sds.read.storage.databases.mongodb.enabled}'.equals('true') and !${sds.split.month}")
public class MongoFactorDataReadRepository extends AbstractMongoFactorDataReadRepository{


	@Autowired
	public MongoFactorDataReadRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public long countOfRaw(String deviceId, long startTime, long endTime) {
		return countOfRawByCollection(deviceId, "device_data", startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, long startTime,
			long endTime) {
		return countOfRaw(deviceId,factorCode, "device_data", startTime, endTime);
	}

	@Override
	public List<Long> queryHistoryTime(String deviceId, List<String> factorCodeList, long startTime, long endTime,
			Sort.Direction direction, Integer pageNo, Integer pageSize) {
		// The single device is wrapped in a list so that the multi-device time query can be
		// reused. The offset here is counted in returned times, not in documents.
		return queryHistoryTime(Lists.newArrayList(deviceId),
				factorCodeList, "device_data", 
				startTime, endTime, direction, (pageNo - 1) * pageSize, pageSize);
	}

	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList, List<Long> timeList,
			Sort.Direction direction, int pageNo, int pageSize) {
		// This overload pages the records that match an already known list of times. Its page size
		// and offset use the same arithmetic as the time query.
		return queryHistoryPage(deviceId, factorCodeList, "device_data", timeList, direction, (pageNo - 1) * pageSize, pageSize);
	}

	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList, long startTime,
			long endTime, Sort.Direction direction, int pageNo, int pageSize) {
		// This pages records by time range directly. pageNo 1 gives offset 0.
		return  queryHistory(deviceId, factorCodeList, "device_data",
				startTime, endTime, direction, (pageNo - 1) * pageSize, pageSize);
	}

	@Override
	public Long countHistory(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		return countHistory(deviceId,factorCodeList, "device_data", startTime, endTime);
	}

	@Override
	public Long countHistoryByGroup(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		// This has the same arguments as countHistory but calls the inherited group-based count,
		// so the two counts can differ for the same range.
		return countHistoryByGroup(deviceId,factorCodeList,"device_data",startTime,endTime);
	}

	@Override
	public Long countHistoryNew(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		return countHistoryNew(deviceId,factorCodeList, "device_data", startTime, endTime);
	}




	@Override
	public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime,
			Sort.Direction direction) {
		// Returns the device's records in the range, ordered by direction, with no paging.
		return getHistoryDataByDeviceId(deviceId, "device_data", startTime, endTime, direction);
	}

	@Override
	public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {
		// The result holds one inner list per factor code with stored values, in the order of
		// factorCodeList. A factor with no stored value is left out.
		List<List<DeviceFactorValueTimeDto>> allDtoList=Lists.newArrayList(); //定义返回数据
		for(String factorCode : factorCodeList){
			// Each factor is queried separately, so one call makes one inherited query per entry
			// of factorCodeList. An empty list returns an empty result.
			List<DeviceFactorValueTimeDto> dtoList = getFactorLatestStatData(deviceId,factorCode,"device_data",2);
			if(dtoList.size()<=0) {
				continue;
			}
			allDtoList.add(dtoList);
		}
		return allDtoList;
	}

	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList, List<Long> timeList,
			Sort.Direction direction) {
		// This overload has no paging, so every record at the given times is returned.
		return queryHistory(deviceId, factorCodeList, "device_data", timeList, direction);
	}

	@Override
	public List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodeList) {
		// The time, device and factor filters are passed through unchanged. Only the collection is
		// fixed here.
		return findLatestByTime(time, deviceId, factorCodeList, "device_data");
	}

	@Override
	public List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time) {
		return findByTime(deviceId,factorCode, "device_data",time);
	}

	@Override
	public List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIdList, List<String> factorCodeList,
			long startTime, long endTime, Sort.Direction direction, Integer pageNo, Integer pageSize) {
		// This runs in two steps. First it fetches one page of times across all listed devices.
		// Then it loads every record at those times without a further limit, so one page can hold
		// more records than pageSize.
		List<Long> times = queryHistoryTime(deviceIdList, factorCodeList, "device_data", startTime,
				endTime, direction, (pageNo - 1) * pageSize, pageSize);
		return queryHistory(deviceIdList, factorCodeList, "device_data", times, direction);
	}

	@Override
	public Long countMultiDataHistory(List<String> deviceIdList, List<String> factorCodeList, long startTime,
			long endTime) {
		// The count comes from the inherited time-count query, the same family used to page
		// queryMultiDataHistory.
		return countHistoryTime(deviceIdList, factorCodeList, "device_data", startTime, endTime);
	}
}
