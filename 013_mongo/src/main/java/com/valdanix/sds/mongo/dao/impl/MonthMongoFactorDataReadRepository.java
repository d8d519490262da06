/*
 * Serves reads of device factor data that is stored in one MongoDB collection per month. Each
 * range request, time-list request or latest-value request becomes per-month calls on the
 * inherited per-collection methods, and their counts or lists are summed or joined in month order.
 * Ranges are split into months by DateUtil.splitBetweenMonth, and each month's collection name
 * comes from ColNameUtil.getColName on that month's start. Paged range queries go through
 * doMonthQuery, which counts months one at a time until the requested page is covered and then
 * lets PageUtil.calPageParams place the page onto per-collection skips and sizes. Latest-value
 * lookups read the month of the given or current time and fall back to the previous month when
 * results come up short.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.mongo.util.ColNameUtil;
import com.valdanix.sds.mongo.util.DateUtil;
import com.valdanix.sds.mongo.util.DateUtil.TimeInMonth;
import com.valdanix.sds.mongo.util.PageUtil;
import com.valdanix.sds.mongo.util.PageUtil.PageParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

/**
 * mongodb按月分表
 * */
@Repository
@ConditionalOnExpression("'${sds.read.storage.databases.mongodb.enabled}'.equals('true') and ${sds.split.month:true}")
public class MonthMongoFactorDataReadRepository extends AbstractMongoFactorDataReadRepository {

	/**
	 * The template is handed to the parent class, whose per-collection methods this class calls
	 * once for each month.
	 */
	@Autowired
	public MonthMongoFactorDataReadRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long value = 0;
		for (TimeInMonth timeInMonth : timeList) {
			value += countOfRaw(deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()), timeInMonth.getStart(), timeInMonth.getEnd());
		}
		return value;
	}

	@Override
	public long countOfRaw(String deviceId, long startTime, long endTime) {
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long count = 0;
		for (TimeInMonth timeInMonth : timeList) {
			long value = countOfRawByCollection(deviceId, ColNameUtil.getColName(timeInMonth.getStart()), timeInMonth.getStart(), timeInMonth.getEnd());
			count += value;
		}
		return count;
	}

	@Override
	public List<Long> queryHistoryTime(String deviceId, List<String> factorCodeList, long startTime, long endTime, Direction direction, Integer pageNo, Integer pageSize) {
		// Page numbers arrive 1-based and doMonthQuery takes them 0-based, so pageNo must not be
		// null or below 1.
		int pageNum = pageNo - 1;
		// The single deviceId is wrapped in a list so the multi-device per-collection time queries
		// can be reused for one device.
		return doMonthQuery(pageNum, pageSize, startTime, endTime, direction, new IMonthQuery<Long>() {
			@Override
			public List<Long> query(String colName, Long startTime, Long endTime, int skip, int pageSize, Direction direction) {
				return queryHistoryTime(Lists.newArrayList(deviceId), factorCodeList, colName, startTime, endTime, direction, skip, pageSize);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				Long value = countHistoryTime(Lists.newArrayList(deviceId), factorCodeList, colName, startTime, endTime);
				return value.intValue();
			}
		});
	}

	/**
	 * 包含多个集合的分页查询
	 * */
	private <T> List<T> doMonthQuery(int pageNum, int pageSize, Long startTime, Long endTime, Direction direction, IMonthQuery<T> monthQuery) {
		// 按月分割时间
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, direction);
		// 只有一个集合
		if (timeList.size() == 1) {
			// The whole range lies in one month, so no counting is needed and the skip is simply
			// pageNum*pageSize; for example, page index 2 of size 20 skips 40.
			return monthQuery.query(ColNameUtil.getColName(startTime), startTime, endTime, pageNum*pageSize, pageSize, direction);
		}
		// 多个集合
		long totalCount = 0;
		//分割时间对应的每月数据量
		int[] countArray = new int[timeList.size()];
		for (int i = 0; i < timeList.size(); i++) {
			countArray[i] = monthQuery.count(ColNameUtil.getColName(timeList.get(i).getStart()), startTime, endTime); 
			totalCount += countArray[i];
			// Counting stops once enough records are known to fill the requested page, and later
			// entries of countArray stay 0. Example: pageSize 10 and pageNum 1 need 20 records;
			// counts of 15 then 8 give 23, and 23/10 = 2 >= 2 ends the loop. pageSize must be
			// non-zero because it divides here.
			if (totalCount/pageSize >= pageNum + 1) {
				break;
			}
		}
		
		List<T> result = new ArrayList<T>(pageSize);
		// calPageParams turns the per-month counts and the page into entries of collection index,
		// skip and size. These are queried in month order, and since timeList was split in the
		// requested direction, the joined result follows that direction.
		List<PageParam> pageParamList = PageUtil.calPageParams(countArray, pageNum, pageSize);
		for (PageParam pageParam : pageParamList) {
			TimeInMonth timeInMonth = timeList.get(pageParam.getIndex());
			List<T> value = monthQuery.query(ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime, pageParam.getSkip(), pageParam.getPageSize(), direction);
			result.addAll(value);
		}
		return result;
	}
	
	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList, List<Long> timeList,
			Direction direction, int pageNo, int pageSize) {
		// 按月分类
		TreeMap<String, List<Long>> map = new TreeMap<String, List<Long>>();
		for (Long time : timeList) {
			String colName = ColNameUtil.getColName(time);
			List<Long> times = map.get(colName);
			if (times == null) {
				times = new ArrayList<Long>();
				map.put(colName, times);
			}
			times.add(time);
		}
		
		int pageNum = pageNo - 1;
		// 方向
		Set<String> keys = map.descendingKeySet();
		if (direction == Direction.ASC) {
			keys = map.keySet();
		}
		// 集合按月排序
		List<String> colNames = Lists.newArrayList(keys);
		
		// 计算每个集合对应的数据量
		int[] countArray = new int[keys.size()];
		int totalCount = 0;
		for (int i = 0; i < colNames.size(); i++) {
			String colName = colNames.get(i);
			// Each collection is counted only for the timestamps that fall in its own month.
			countArray[i] = countHistory(deviceId, factorCodeList, colName, map.get(colName)).intValue();
			totalCount += countArray[i];
			// Uses the same early stop as doMonthQuery: counting ends once page pageNum can be
			// filled.
			if (totalCount/pageSize >= pageNum + 1) {
				break;
			}
		}
		
		List<DeviceDataModel> models = new ArrayList<>(timeList.size());
		List<PageParam> pageParams = PageUtil.calPageParams(countArray, pageNum, pageSize);
		for (PageParam pageParam : pageParams) {
			String colName = colNames.get(pageParam.getIndex());
			List<DeviceDataModel> deviceDataModels = queryHistoryPage(deviceId, factorCodeList, colName, timeList, direction, pageParam.getSkip(), pageParam.getPageSize());
			models.addAll(deviceDataModels);
		}
		return models;
	}
	
	
	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList, long startTime, long endTime, Direction direction, int pageNo, int pageSize) {
		return doMonthQuery(pageNo - 1, pageSize, startTime, endTime, direction, new IMonthQuery<DeviceDataModel>() {
			@Override
			public List<DeviceDataModel> query(String colName, Long startTime, Long endTime, int skip, int pageSize, Direction direction) {
				return queryHistory(deviceId, factorCodeList, colName, startTime, endTime, direction, skip, pageSize);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				Long value = countHistory(deviceId, factorCodeList, colName, startTime, endTime);
				return value.intValue();
			}
		});
	}
	
	@Override
	public Long countHistory(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		Long totalCount = 0l;
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeList) {
			totalCount += countHistory(deviceId, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime);
		}
		return totalCount;
	}

	@Override
	public Long countHistoryByGroup(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		Long totalCount = 0l;
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeList) {
			totalCount += countHistoryByGroup(deviceId, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime);
		}
		return totalCount;
	}

	@Override
	public Long countHistoryNew(String deviceId, List<String> factorCodeList, long startTime, long endTime) {
		Long totalCount = 0l;
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeList) {
			totalCount += countHistoryNew(deviceId, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime);
		}
		return totalCount;
	}


	@Override
	public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime, Direction direction) {
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, direction);
		List<DeviceDataModel> modelList = new ArrayList<DeviceDataModel>();
		for (TimeInMonth timeInMonth : timeList) {
			modelList.addAll(getHistoryDataByDeviceId(deviceId, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime, direction));
		}
		return modelList;
	}

	@Override
	public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {
		List<List<DeviceFactorValueTimeDto>> allDtoList = Lists.newArrayList();
		for (String factorCode : factorCodeList) {
			List<DeviceFactorValueTimeDto> dtoList = getFactorLatestDualData(deviceId, factorCode);
			if (dtoList.size() <= 0) {
				continue;
			}
			allDtoList.add(dtoList);
		}
		return allDtoList;
	}
	
	/**
	 * Reads up to two latest values from the current month's collection; if fewer come back, it
	 * tops up from the previous month's collection and stops at two.
	 */
	private List<DeviceFactorValueTimeDto> getFactorLatestDualData(String deviceId, String factorCode) {
		Long current = System.currentTimeMillis();
		int limit = 2;
		List<DeviceFactorValueTimeDto> resultDtoList = new ArrayList<>(limit);
		List<DeviceFactorValueTimeDto> dtoList =  getFactorLatestStatData(deviceId, factorCode, ColNameUtil.getColName(current), limit);
		resultDtoList.addAll(dtoList);
		if (resultDtoList.size() < limit) {
			dtoList =  getFactorLatestStatData(deviceId, factorCode, ColNameUtil.getColName(DateUtil.getLastMonthStart(current)), limit);
			for (DeviceFactorValueTimeDto d : dtoList) {
				if (resultDtoList.size() >= limit) {
					break;
				}
				resultDtoList.add(d);
			}
		}
		return resultDtoList;
	}


	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> timeList, Direction direction) {
		// 按月分类
		TreeMap<String, List<Long>> map = new TreeMap<>();
		for (Long datetime : timeList) {
			String colName = ColNameUtil.getColName(datetime);
			List<Long> times = map.computeIfAbsent(colName, k -> new ArrayList<>());
			times.add(datetime);
		}
		// 按方向，倒序，或者正序
		Set<String> set = map.descendingKeySet();
		if (direction == Direction.ASC) {
			set = map.keySet();
		}
		
		List<DeviceDataModel> models = new ArrayList<>();
		for (String colName : set) {
			List<DeviceDataModel> queryHistory = queryHistory(deviceId, factorCodes, colName, map.get(colName), direction);
			models.addAll(queryHistory);
		}
		return models;
	}

	
	@Override
	public List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodeList) {
		String colName = ColNameUtil.getColName(time);
		List<DeviceDataModel> models = findLatestByTime(time, deviceId, factorCodeList, colName);
		Set<String> factorSet = models.stream().map(m -> m.getFactorCode()).collect(Collectors.toSet());
		if (models.size() < factorCodeList.size()) {
			colName = ColNameUtil.getColName(DateUtil.getLastMonthStart(time));
			List<DeviceDataModel> lastModels = findLatestByTime(time, deviceId, factorCodeList, colName);
			for (DeviceDataModel m : lastModels) {
				if (!factorSet.contains(m.getFactorCode())) {
					models.add(m);
				}
			}
		}
		return models;
	}

	@Override
	public List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time) {
		String colName = ColNameUtil.getColName(time);
		return findByTime(deviceId, factorCode, colName, time);
	}

	@Override
	public List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIdList, List<String> factorCodeList, long startTime, long endTime, Direction direction, Integer pageNo, Integer pageSize) {
		int pageNum = pageNo - 1;
		List<Long> times = doMonthQuery(pageNum, pageSize, startTime, endTime, direction, new IMonthQuery<Long>() {
			@Override
			public List<Long> query(String colName, Long startTime, Long endTime, int skip, int pageSize, Direction direction) {
				return queryHistoryTime(deviceIdList, factorCodeList, colName, startTime, endTime, direction, skip, pageSize);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				Long value = countHistoryTime(deviceIdList, factorCodeList, colName, startTime, endTime);
				return value.intValue();
			}
		});

		TreeMap<String, List<Long>> map = new TreeMap<String, List<Long>>();
		for (Long time : times) {
			String colName = ColNameUtil.getColName(time);
			List<Long> splitTimes = map.computeIfAbsent(colName, k -> new ArrayList<>());
			splitTimes.add(time);
		}
		
		List<DeviceDataModel> models = new ArrayList<>();
		// Records are loaded in the direction used for paging, collections in name order, reversed
		// unless direction is ASC.
		for (String key : direction == Direction.ASC ? map.keySet() : map.descendingKeySet()) {
			List<Long> splitTimes = map.get(key);
			models.addAll(queryHistory(deviceIdList, factorCodeList, key, splitTimes, direction));
		}
		return models;
	}

	@Override
	public Long countMultiDataHistory(List<String> deviceIdList, List<String> factorCodeList, long startTime,
			long endTime) {
		List<TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long count = 0L;
		for (TimeInMonth timeInMonth : timeList) {
			count += countHistoryTime(deviceIdList, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime);
		}
		return count;
	}
	
	/**
	 * Callback pair used by doMonthQuery: count sizes each month's collection for page planning,
	 * and query fetches one slice given a skip and a page size.
	 */
	private interface IMonthQuery<T> {
		List<T> query(String colName, Long startTime, Long endTime, int skip, int pageSize, Direction direction);
		int count(String colName, Long startTime, Long endTime);
	}

}
