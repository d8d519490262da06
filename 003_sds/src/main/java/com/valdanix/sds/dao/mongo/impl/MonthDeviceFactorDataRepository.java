/*
 * Routes device factor readings to one MongoDB collection per calendar month. The collection name
 * comes from a timestamp through ColNameUtil, and each read or write is handed to the
 * collection-scoped overloads inherited from the base repository. Range operations split [start,
 * end] into month slices with DateUtil.splitBetweenMonth and run the per-collection call for each
 * slice. The results are then combined: sums and counts are added, minima and maxima folded,
 * map-reduce statistics merged per factor, and lists concatenated in slice order. Paged queries go
 * through doMonthQuery, which counts rows per month until the requested page is covered and asks
 * PageUtil for per-month skip and size values, while "latest" lookups check the current month and,
 * when short, one neighbouring month.
 */
package com.valdanix.sds.dao.mongo.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.FactorBaseStatisticsData;
import com.valdanix.sds.dto.FirstLastData;
import com.valdanix.sds.dto.ValueMap;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.mongo.util.ColNameUtil;
import com.valdanix.sds.mongo.util.DateUtil;
import com.valdanix.sds.mongo.util.DateUtil.TimeInMonth;
import com.valdanix.sds.mongo.util.PageUtil;
import com.valdanix.sds.mongo.util.PageUtil.PageParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.DocumentCallbackHandler;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this repository only when the sds.db property equals mongo and sds.split.month
 * is true; the latter defaults to true when unset.
 */
@Repository
@ConditionalOnExpression("'${sds.db}'.equals('mongo') and ${sds.split.month:true}")
public class MonthDeviceFactorDataRepository extends AbstractMongoDataRepository {

	private final Logger logger = LoggerFactory.getLogger(MonthDeviceFactorDataRepository.class);
	/**
	 * Sort token matched case-insensitively to select ascending order; any other value, null
	 * included, leaves the default descending order.
	 */
	private static final String ACS = "acs";

	@Autowired
	public MonthDeviceFactorDataRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public List<DeviceDataModel> getLastDeviceFactorData(String deviceId) {
		// Only the current month and the month before are searched, so a factor whose newest
		// reading is older than that is absent from the result.
		long current = System.currentTimeMillis();
		List<DeviceDataModel> models1 = getLastData(deviceId, ColNameUtil.getColName(current));
		List<DeviceDataModel> models2 = getLastData(deviceId,
				ColNameUtil.getColName(DateUtil.getLastMonthStart(current)));
		// TreeMap keyed by factor code keeps one newest model per code and returns them ordered by
		// code; on equal timestamps the model seen first is kept, so the current month wins over
		// the previous one.
		Map<String, DeviceDataModel> map = new TreeMap<>();
		for (DeviceDataModel model : models1) {
			DeviceDataModel m = map.get(model.getFactorCode());
			if (m != null) {
				// 替换时间小的
				if (m.getCreateDatetime() >= model.getCreateDatetime()) {
					continue;
				}
			}
			map.put(model.getFactorCode(), model);
		}
		for (DeviceDataModel model : models2) {
			DeviceDataModel m = map.get(model.getFactorCode());
			if (m != null) {
				// 替换时间小的
				if (m.getCreateDatetime() >= model.getCreateDatetime()) {
					continue;
				}
			}
			map.put(model.getFactorCode(), model);
		}
		return Lists.newArrayList(map.values());
	}

	@Override
	public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		// Each month slice is summed in its own collection and the partial sums are added, e.g.
		// 12.5 in March and 7.25 in April give 19.75 before rounding by digitalProcessing.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		double value = 0;
		for (TimeInMonth timeInMonth : timeInMonths) {
			value += sumOfRaw(deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()), timeInMonth.getStart(),
					timeInMonth.getEnd());
		}
		return digitalProcessing(value, 2, 4);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long value = 0;
		for (TimeInMonth timeInMonth : timeInMonths) {
			value += countOfRaw(deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd());
		}
		return value;
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		// The average is built from the two range totals, each of which re-splits the range and
		// queries every month again; e.g. a sum of 30 over a count of 4 yields 7.5.
		double sum = sumOfRaw(deviceId, factorCode, startTime, endTime);
		long count = countOfRaw(deviceId, factorCode, startTime, endTime);
		double avg = sum / count;
		return digitalProcessing(avg, 2, 4);
	}

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		// Null until some month returns a value, so months without data do not pull the maximum
		// toward zero; if no month has data the method returns 0.
		Double max = null;
		for (TimeInMonth timeInMonth : timeInMonths) {
			Double value = maxOfRaw(deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd());
			if (value == null) {
				continue;
			}
			if (max == null) {
				max = value;
			} else {
				max = Math.max(max, value);
			}
		}
		return max == null ? 0 : max;
	}

	@Override
	public Double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		// Unlike the maximum, no default is applied: the result is null when no month in the range
		// has a value.
		Double min = null;
		for (TimeInMonth timeInMonth : timeInMonths) {
			Double value = minOfRaw(deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd());
			if (value == null) {
				continue;
			}
			if (min == null) {
				min = value;
			} else {
				min = Math.min(min, value);
			}
		}
		return min;
	}

	@Override
	public Double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		// Only the collection of startTime's month is searched, so a range that crosses into the
		// next month is read only from the first month's collection; a null result becomes 0.
		Double min = minOfDay(deviceId, factorCode, ColNameUtil.getColName(startTime), startTime, endTime);
		return min == null ? 0 : min;
	}

	@Override
	public Double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		Double max = maxOfDay(deviceId, factorCode, ColNameUtil.getColName(startTime), startTime, endTime);
		return max == null ? 0 : max;
	}

	@Override
	public long countOfRaw(String deviceId, long startTime, long endTime) {
		// Counts every raw record of the device across all factors, month by month.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long count = 0;
		for (TimeInMonth timeInMonth : timeInMonths) {
			long value = countOfRawByCollection(deviceId, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd());
			count += value;
		}
		return count;
	}
	
	
	

	@Override
	public List<Long> queryHistoryTime(String deviceId, List<String> factorCodes, long startTime, long endTime,
			Integer pageNo, Integer pageSize) {
		// pageNo is 1-based, while doMonthQuery works with a 0-based page index.
		int pageNum = pageNo - 1;
		return doMonthQuery(pageNum, pageSize, startTime, endTime, Direction.DESC, new IMonthQuery<Long>() {
			@Override
			public List<Long> query(String colName, Long startTime, Long endTime, int skip, int pageSize,
					Direction direction) {
				// Direction is fixed to DESC here, matching the order given to doMonthQuery, so
				// the direction argument is not used.
				return queryHistoryTime(Lists.newArrayList(deviceId), factorCodes, colName, startTime, endTime, skip,
						pageSize, Direction.DESC);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				Long value = countHistoryTime(Lists.newArrayList(deviceId), factorCodes, colName, startTime, endTime);
				return value.intValue();
			}
		});
		
	}

	/**
	 * Callback pair that lets doMonthQuery page any result type: count reports how many matching
	 * rows one month collection holds, and query fetches one slice of that collection with a skip
	 * and a limit.
	 */
	private interface IMonthQuery<T> {
		List<T> query(String colName, Long startTime, Long endTime, int skip, int pageSize, Direction direction);

		int count(String colName, Long startTime, Long endTime);
	}

	/**
	 * Returns one page of results spread across month collections. With a single month the page is
	 * read directly with skip pageNum*pageSize. Otherwise months are visited in the requested
	 * direction and counted until the running total covers the wanted page. PageUtil then turns
	 * the counts into per-month skip and size entries, and the slices are concatenated. Example:
	 * pageSize 10, pageNum 1, month counts 7 and 18: after 7 the total holds 0 full pages, after
	 * 25 it holds 2, so counting stops and the page spans both months.
	 */
	private <T> List<T> doMonthQuery(int pageNum, int pageSize, Long startTime, Long endTime, Direction direction,
			IMonthQuery<T> monthQuery) {

		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, direction);
		if (timeInMonths.size() == 1) {
			// The single-month query uses the collection of startTime and passes the full start
			// and end on; the choice of collection limits the rows to that month.
			return monthQuery.query(ColNameUtil.getColName(startTime), startTime, endTime, pageNum * pageSize, pageSize,
					direction);
		} else {
			long totalCount = 0;
			// Entries for months after an early break stay 0, as if those months were empty.
			int[] countArray = new int[timeInMonths.size()];
			for (int i = 0; i < timeInMonths.size(); i++) {
				// Each count uses the whole range, not the month slice; the collection alone
				// restricts it to one month.
				countArray[i] = monthQuery.count(ColNameUtil.getColName(timeInMonths.get(i).getStart()), startTime,
						endTime);
				totalCount += countArray[i];
				// Integer division: stop once the months counted so far fill pages 0 through
				// pageNum. pageSize must be positive, because zero makes this division throw
				// ArithmeticException.
				if (totalCount / pageSize >= pageNum + 1) {
					break;
				}

			}
			List<T> result = new ArrayList<>(pageSize);
			List<PageParam> pageParams = PageUtil.calPageParams(countArray, pageNum, pageSize);
			for (PageParam pageParam : pageParams) {
				TimeInMonth timeInMonth = timeInMonths.get(pageParam.getIndex());
				List<T> value = monthQuery.query(ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime,
						pageParam.getSkip(), pageParam.getPageSize(), direction);
				result.addAll(value);
			}
			return result;
		}
	}

	/**
	 * Pages through the records at the given timestamps, which are grouped by monthly collection.
	 */
	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime,
			int pageNo, int pageSize, String sort) {
		Direction direction = Direction.DESC;
		if (ACS.equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
		}
		// Groups the requested timestamps by the collection of their month; the TreeMap keeps
		// collection names in string order so they can be walked forwards or backwards.
		TreeMap<String, List<Long>> map = new TreeMap<>();
		for (Long t : createDatetime) {
			String colName = ColNameUtil.getColName(t);
			List<Long> times = map.get(colName);
			if (times == null) {
				times = new ArrayList<>();
				map.put(colName, times);
			}
			times.add(t);
		}

		int pageNum = pageNo - 1;
		// Collections are visited in reverse name order for a descending sort and in name order
		// for an ascending one.
		Set<String> keys = map.descendingKeySet();
		if (direction == Direction.ASC) {
			keys = map.keySet();
		}
		List<String> colNames = Lists.newArrayList(keys);
		int[] countArray = new int[keys.size()];
		int totalCount = 0;
		for (int i = 0; i < colNames.size(); i++) {
			String colName = colNames.get(i);
			// The count for one collection uses only the timestamps that fall in it, and counting
			// stops early once the wanted page is covered, as in doMonthQuery.
			countArray[i] = countHistory(deviceId, factorCodes, colName, map.get(colName)).intValue();
			totalCount += countArray[i];
			if (totalCount / pageSize >= pageNum + 1) {
				break;
			}
		}
		List<DeviceDataModel> models = new ArrayList<>(createDatetime.size());
		List<PageParam> pageParams = PageUtil.calPageParams(countArray, pageNum, pageSize);
		for (PageParam pageParam : pageParams) {
			String colName = colNames.get(pageParam.getIndex());
			// Each per-collection query receives the whole createDatetime list, while the skip and
			// size from PageUtil select the page slice.
			List<DeviceDataModel> deviceDataModels = queryHistory(deviceId, factorCodes, colName, createDatetime,
					pageParam.getSkip(), pageParam.getPageSize(), direction);
			models.addAll(deviceDataModels);
		}
		return models;
	}

	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, long startTime, long endTime,
			int pageNo, int pageSize, String sort) {
		Direction direction = Direction.DESC;
		if (ACS.equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
		}
		// Passing the resolved direction makes the month order and each collection's row order
		// agree, so the concatenated slices read as one sorted sequence.
		return doMonthQuery(pageNo - 1, pageSize, startTime, endTime, direction,
				new IMonthQuery<DeviceDataModel>() {

					@Override
					public List<DeviceDataModel> query(String colName, Long startTime, Long endTime, int skip,
							int pageSize, Direction direction) {
						return queryHistory(deviceId, factorCodes, colName, startTime, endTime, skip, pageSize,
								direction);
					}

					@Override
					public int count(String colName, Long startTime, Long endTime) {
						Long value = countHistory(deviceId, factorCodes, colName, startTime, endTime);
						return value.intValue();
					}
				});
	}

	@Override
	public Long countHistory(String deviceId, List<String> factorCodes, long startTime, long endTime) {
		
		Long totalCount = 0L;
		// Every month slice is counted with the full range, and the counts are summed into a total
		// across collections.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeInMonths) {
			totalCount = totalCount + countHistory(deviceId, factorCodes, ColNameUtil.getColName(timeInMonth.getStart()),
					startTime, endTime);
		}
		return totalCount;
	}
	
	@Override
	public Long countHistoryByGroup(String deviceId,List<String> factorCodes, long startTime, long endTime) {
		Long totalCount = 0L;
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeInMonths) {
			totalCount = totalCount + countHistoryByGroup(deviceId, factorCodes, ColNameUtil.getColName(timeInMonth.getStart()),
					startTime, endTime);
		}
		return totalCount;
	}
	@Override
	public Long countHistoryNew(String deviceId,List<String> factorCodes, long startTime, long endTime) {
		Long totalCount = 0L;
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		for (TimeInMonth timeInMonth : timeInMonths) {
			totalCount = totalCount + countHistoryNew(deviceId, factorCodes, ColNameUtil.getColName(timeInMonth.getStart()),
					startTime, endTime);
		}
		return totalCount;
	}

	@Override
	public void saveFactorData(List<DeviceDataModel> deviceDataModelList) {
		// A batch may span months, so records are grouped by the collection of their
		// createDatetime and each collection gets one save call.
		Map<String, List<DeviceDataModel>> map = Maps.newHashMap();
		for (DeviceDataModel dataModel : deviceDataModelList) {
			String colName = ColNameUtil.getColName(dataModel.getCreateDatetime());
			List<DeviceDataModel> models = map.computeIfAbsent(colName, k -> new ArrayList<>());
			models.add(dataModel);
		}
		// Logs the whole grouped batch as JSON, so this line grows with the size of the batch.
		logger.info("saveFactorData map colName[{}]", JSON.toJSONString(map));
		for (String colName : map.keySet()) {
			saveFactorData(map.get(colName), colName);
		}

	}

	@Override
	public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime) {
		// Months are taken newest first and each collection is read newest first, so the appended
		// lists form one descending sequence.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.DESC);
		List<DeviceDataModel> models = new ArrayList<>();
		for (TimeInMonth timeInMonth : timeInMonths) {
			models.addAll(
					getHistoryDataByDeviceId(deviceId, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime,
							Direction.DESC));
		}
		return models;
	}
	
	@Override
	public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime,String sort) {
		Direction direction = Direction.DESC;
		if (ACS.equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
		}
		// Month order follows the same direction as the per-collection sort, which keeps the
		// combined list in one order.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, direction);
		List<DeviceDataModel> models = new ArrayList<>();
		for (TimeInMonth timeInMonth : timeInMonths) {
			models.addAll(
					getHistoryDataByDeviceId(deviceId, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime,
							direction));
		}
		return models;
	}

	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceCode, List<String> factorCodeList,
			long beginTime, long endTime,boolean isRaw) {
		// Gathers raw models from every month collection in the range, newest month first, then
		// converts them all at once with modal2Dto and the isRaw flag.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(beginTime, endTime, Direction.DESC);
		List<DeviceDataModel> models = new ArrayList<>();
		for (TimeInMonth timeInMonth : timeInMonths) {
			models.addAll(
					getDeviceFactorData(deviceCode, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), beginTime,
							endTime));
		}
		return modal2Dto(models,isRaw);
	}

	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorData(List<String> deviceCodes, List<String> factorCodeList,
			long beginTime, long endTime, boolean isRaw) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(beginTime, endTime, Direction.DESC);
		List<DeviceDataModel> models = new ArrayList<>();
		for (TimeInMonth timeInMonth : timeInMonths) {
			models.addAll(getDeviceFactorData(deviceCodes, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()),
					beginTime, endTime));
		}
		return modal2Dto(models, isRaw);
	}

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, long startTime,
			long endTime) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		// One map-reduce result per month, each holding per-factor partial statistics that are
		// merged below.
		List<MapReduceResults<ValueMap>> models = new ArrayList<>();
		for (TimeInMonth timeInMonth : timeInMonths) {
			models.add(dataOfRaw(deviceId, factorCodes, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime));
		}
		Map<String,FactorBaseStatisticsData> map = Maps.newHashMap();
		for (MapReduceResults<ValueMap> valueMaps : models) {
			// Keyed by factor code: the first partial for a code is stored as it is, and later
			// ones are folded into it.
			for (ValueMap valueMap : valueMaps) {
				FactorBaseStatisticsData now = valueMap.getValue();
				if(now==null) {
					continue;
				}
				FactorBaseStatisticsData pre = map.get(now.getFactorCode());
				if(pre==null) {
					map.put(now.getFactorCode(), now);
				}else {
					now = mergeStatisticsData(now, pre);
					map.put(now.getFactorCode(), now);
				}
				
			}
		}
		List<DeviceFactorStatisticsData> list = Lists.newArrayList();
		// Output follows the order of factorCodes; codes with no data in any month are left out,
		// and a code listed twice appears twice.
		for (String factorCode : factorCodes) {
			FactorBaseStatisticsData data = map.get(factorCode);
			if(data==null) {
				continue;
			}
			list.add(data.convertTo());
		}
		return list;
	}

	/**
	 * Combines two partial statistics for one factor into pre, which is changed in place and
	 * returned: counts and sums add, and min and max take the smaller and larger values. Example:
	 * count 3, sum 9, min 2, max 4 merged with count 2, sum 10, min 1, max 6 gives count 5, sum
	 * 19, min 1, max 6.
	 */
	private FactorBaseStatisticsData mergeStatisticsData(FactorBaseStatisticsData now,
			FactorBaseStatisticsData pre) {
		pre.setCount(now.getCount()+pre.getCount());
		pre.setSumValue(now.getSumValue()+pre.getSumValue());
		pre.setMinValue(Math.min(now.getMinValue(), pre.getMinValue()));
		pre.setMaxValue(Math.max(now.getMaxValue(),pre.getMaxValue()));
		return pre;
	}

	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorDifData(String deviceId, String deviceType,
			List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startDatetime, endDatetime, Direction.ASC);
		Map<String,FirstLastData> map = Maps.newHashMap();
		for (TimeInMonth timeInMonth : timeInMonths) {
			List<FirstLastData> models = getStatisticsDeviceFactorDifData(deviceId, deviceType, deviceFactorList,
					ColNameUtil.getColName(timeInMonth.getStart()), startDatetime, endDatetime, statisticsType);
			for (FirstLastData model : models) {
				// Stamping each partial with its month's end time lets the merge below tell which
				// month is earlier.
				model.setDatetime(timeInMonth.getEnd());
				// Partials are matched across months by device id and factor code joined with an
				// underscore.
				String key = Joiner.on("_").join(model.getDeviceId(),model.getFactorCode());
				FirstLastData data = map.get(key);
				if(data!=null) {
					// A later month keeps its own last value but takes the first value from the
					// earlier entry, and an earlier one takes the last value from the later entry.
					// Example: January first 100, last 150, then February first 150, last 180:
					// February becomes first 100, last 180, giving a difference of 80. On equal
					// times the new model replaces the stored one unchanged.
					if(model.getDatetime()>data.getDatetime()) {
						model.setFirstValue(data.getFirstValue());
					}else if(model.getDatetime()<data.getDatetime()){
						model.setLastValue(data.getLastValue());
					}
				}
				map.put(key, model);
			}
		}
		return map.values().stream().map(f->{
			DeviceFactorData data = new DeviceFactorData();
			// The difference between the last and first value over the whole range becomes the
			// corrected factor value.
			data.setCorrectedFactorValue(f.getLastValue()-f.getFirstValue());
			data.setDeviceId(f.getDeviceId());
			data.setDeviceType(deviceType);
			data.setDeviceFactorCode(f.getFactorCode());
			return data;
		}
		).collect(Collectors.toList());
	}
	

	@Override
	public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> deviceFactorList) {
		List<List<DeviceFactorData>> factorDataList = Lists.newArrayList();
		for (String factorCode : deviceFactorList) {
			List<DeviceFactorData> deviceFactorDataList = getFactorLatestDualData(deviceId, factorCode);
			// Factors with no recent data are skipped, so the outer list may be shorter than
			// deviceFactorList and its positions need not line up with it.
			if(deviceFactorDataList.size()<=0) {
				continue;
			}
			factorDataList.add(deviceFactorDataList);
		}
		return factorDataList;
	}

	/**
	 * Collects at most two of the newest statistics for one factor, first from the current month's
	 * collection and then from the previous month, but only if fewer than two were found.
	 */
	private List<DeviceFactorData> getFactorLatestDualData(String deviceId, String factorCode) {
		Long current =System.currentTimeMillis();
		int limit = 2;
		List<DeviceFactorData> data = new ArrayList<>(limit);
		List<DeviceFactorData> deviceFactorDatas =  getFactorLatestStatData(deviceId, factorCode, ColNameUtil.getColName(current), limit);
		data.addAll(deviceFactorDatas);
		if(data.size()<limit) {
			deviceFactorDatas = getFactorLatestStatData(deviceId, factorCode, ColNameUtil.getColName(DateUtil.getLastMonthStart(current)), limit);
			for (DeviceFactorData d : deviceFactorDatas) {
				// Stops adding once the two-item limit is reached, even if the previous month
				// returned more.
				if(data.size()>=limit) {
					return data;
				}
				data.add(d);
			}
			return data;
		}else {
			return data;
		}
	}

	

	@Override
	public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime,
			String sort) {
		
		// Groups timestamps by collection; unlike the paged variant, each collection is queried
		// with only its own timestamps and every result is returned.
		TreeMap<String, List<Long>> map = new TreeMap<>();
		for (Long datetime : createDatetime) {
			String colName = ColNameUtil.getColName(datetime);
			List<Long> times = map.computeIfAbsent(colName, k->{
				return  new ArrayList<>();
			});
			times.add(datetime);
		}
		Direction direction = Direction.DESC;
		// By default collection names are walked in reverse; "acs" switches both the walk and the
		// row order to ascending.
		Set<String> set = map.descendingKeySet();
		if (ACS.equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
			set = map.keySet();
		}
		List<DeviceDataModel> models = new ArrayList<>();
		for (String colName : set) {
			models.addAll(queryHistory(deviceId, factorCodes, colName, map.get(colName),  direction));
		}
		return models;
	}

	@Override
	public List<DeviceDataModel> findLatestByTime(Long time , String deviceId , List<String> factorCodes ) {
		
		// Searches the collection of time's month first; the previous month is searched only when
		// fewer models than requested factor codes come back.
		String colName = ColNameUtil.getColName(time) ;
		List<DeviceDataModel> models = findLatestByTime( time , deviceId , factorCodes , colName);
		// Factor codes already found; the previous-month pass adds models only for codes not in
		// this set.
		Set<String> factorSet = models.stream().map(m -> {
			return m.getFactorCode() ;
		}).collect(Collectors.toSet()) ;
		if (models.size() < factorCodes.size()) {
			colName = ColNameUtil.getColName(DateUtil.getLastMonthStart(time)) ;
			List<DeviceDataModel> lastModels = findLatestByTime( time , deviceId , factorCodes , colName);
			for (DeviceDataModel m : lastModels) {
				if (!factorSet.contains(m.getFactorCode())) {
					models.add(m) ;
				}
			}
		}
		return models ;
	}

	@Override
	public void saveIfAbsent(DeviceDataModel dataModel) {
		// The collection is chosen from the record's createDatetime, so the record is stored in
		// the collection of its creation month.
		String colName = ColNameUtil.getColName(dataModel.getCreateDatetime());
		saveIfAbsent(dataModel, colName);
	}

	@Override
	public void upsert(DeviceDataModel dataModel) {
		String colName = ColNameUtil.getColName(dataModel.getCreateDatetime());
		upsert(dataModel, colName);
	}

	@Override
	public void upsertBulk(List<DeviceDataModel> dataModels) {
		// Groups by collection so each month gets one bulk upsert; the order of the groups is not
		// defined because the map is a HashMap.
		Map<String, List<DeviceDataModel>> map = Maps.newHashMap();
		for (DeviceDataModel m : dataModels) {
			String colName = ColNameUtil.getColName(m.getCreateDatetime());
			List<DeviceDataModel> models = map.computeIfAbsent(colName, k -> new ArrayList<>());
			models.add(m);
		}
		for (Entry<String, List<DeviceDataModel>> entry : map.entrySet()) {
			upsertBulk(entry.getValue(), entry.getKey());
		}
	}

	@Override
	public Long countDataByValue(String factorCode, List<String> values, Long startTime, Long endTime) {
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long count = 0;
		for (TimeInMonth timeInMonth : timeInMonths) {
			count += countDataByValue(factorCode, ColNameUtil.getColName(timeInMonth.getStart()), values, startTime,
					endTime);
		}
		return count;
	}

	@Override
	public List<DeviceDataModel> listDataByValue(String factorCode, List<String> values, Long startTime, Long endTime,
			int pageNo, int pageSize) {
		// Ascending paging: when two month collections hold matches, the page is filled from the
		// earlier month first.
		return doMonthQuery(pageNo - 1, pageSize, startTime, endTime, Direction.ASC, new IMonthQuery<DeviceDataModel>() {
			@Override
			public List<DeviceDataModel> query(String colName, Long startTime, Long endTime, int skip, int pageSize,
					Direction direction) {
				return listDataByValue(factorCode, colName, values, startTime, endTime, skip, pageSize);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				return countDataByValue(factorCode, colName, values, startTime, endTime).intValue();
			}
		});
	}

	@Override
	public List<DeviceDataModel> listOfData(Long startTime, long endTime, int pageNo, int limit) {
		// pageNo is 1-based and limit serves as the page size.
		int pageNum = pageNo - 1;
		return doMonthQuery(pageNum, limit, startTime, endTime, Direction.ASC, new IMonthQuery<DeviceDataModel>() {
			@Override
			public List<DeviceDataModel> query(String colName, Long startTime, Long endTime, int skip, int pageSize,
					Direction direction) {
				return listOfData(colName, startTime, endTime, skip, pageSize);
			}

			@Override
			public int count(String colName, Long startTime, Long endTime) {
				Long count = countOfData(colName, startTime, endTime);
				return count.intValue();
			}
		});
	}

	@Override
	public List<DeviceDataModel> listGteId(String id, int limit, String sort) {
		ObjectId objectId = new ObjectId(id);
		// ObjectId timestamps are in seconds; multiplying by 1000 gives milliseconds for choosing
		// the id's month collection.
		long time = objectId.getTimestamp() * 1000L;
		String colName = ColNameUtil.getColName(time);
		Direction direction = Direction.DESC;
		// Here sort is compared with ASC, the enum name, rather than the ACS constant; any other
		// value gives descending.
		if (Direction.ASC.name().equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
		}
		List<DeviceDataModel> models = listGteId(id, colName, limit, direction);
		// When the id's month has fewer than limit records, the remainder is read from the
		// following month only; later months are not consulted.
		if (models.size() < limit) {
			models.addAll(listGteId(id, ColNameUtil.getColName(DateUtil.getNextMonthStart(time)), limit - models.size(),
					direction));
		}
		return models;
	}

	@Override
	public List<DeviceDataModel> listLteId(String id, int limit, String sort) {
		ObjectId objectId = new ObjectId(id);
		long time = objectId.getTimestamp() * 1000L;
		String colName = ColNameUtil.getColName(time);
		Direction direction = Direction.DESC;
		if (Direction.ASC.name().equalsIgnoreCase(sort)) {
			direction = Direction.ASC;
		}
		List<DeviceDataModel> models = listLteId(id, colName, limit, direction);
		if (models.size() < limit) {
			// A shortfall is filled from the previous month with the remaining count; earlier
			// months are not consulted.
			models.addAll(listLteId(id, ColNameUtil.getColName(DateUtil.getLastMonthStart(time)), limit - models.size(),
					direction));
		}
		return models;
	}

	@Override
	public void findByObjectIdTime(long startMillis, long endMillis, DocumentCallbackHandler dch) {
		// The callback receives documents collection by collection, oldest month first.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startMillis, endMillis, Direction.ASC);
		for (TimeInMonth timeInMonth : timeInMonths) {
			findByObjectIdTime(ColNameUtil.getColName(timeInMonth.getStart()), startMillis, endMillis, dch);
		}
	}

	@Override
	public void saveFilteredFactorData(List<DeviceDataModel> data) {
		// Each record is saved on its own, into the collection of its creation month.
		for (DeviceDataModel model : data) {
			String colName = ColNameUtil.getColName(model.getCreateDatetime());
			saveFilteredFactorData(model, colName);
		}
	}

	@Override
	public List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time) {
		// Looks only in the collection of time's month.
		String colName = ColNameUtil.getColName(time);
		return findByTime(deviceId, factorCode, colName, time);
	}

	@Override
	public List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime,
			long endTime, Integer pageNo, Integer pageSize) {
		int pageNum = pageNo - 1;
		// The first phase pages timestamps newest first across months, and the second phase
		// fetches the full records for those timestamps.
		List<Long> times = doMonthQuery(pageNum, pageSize, startTime, endTime, Direction.DESC,
				new IMonthQuery<Long>() {
					@Override
					public List<Long> query(String colName, Long startTime, Long endTime, int skip, int pageSize,
							Direction direction) {
						return queryHistoryTime(deviceIds, factorCodes, colName, startTime, endTime, skip, pageSize,
								Direction.DESC);
					}

					@Override
					public int count(String colName, Long startTime, Long endTime) {
						Long value = countHistoryTime(deviceIds, factorCodes, colName, startTime, endTime);
						return value.intValue();
					}
				});
		// Regroups the paged timestamps by collection so each collection is queried once, starting
		// from the last collection name.
		TreeMap<String, List<Long>> map = new TreeMap<>();
		for (Long time : times) {
			String colName = ColNameUtil.getColName(time);
			List<Long> splitTimes = map.computeIfAbsent(colName, k->{
				return new ArrayList<>();
			});
			splitTimes.add(time);
		}
		List<DeviceDataModel> models = new ArrayList<>();
		for (String key : map.descendingKeySet()) {
			List<Long> splitTimes = map.get(key);
			models.addAll(queryHistory(deviceIds, factorCodes, key, splitTimes, Direction.DESC));
		}
		return models;
	}

	@Override
	public Long countMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime, long endTime) {
		// Counts with countHistoryTime, the same count queryMultiDataHistory pages over.
		List<TimeInMonth> timeInMonths = DateUtil.splitBetweenMonth(startTime, endTime, Direction.ASC);
		long count = 0L;
		for (TimeInMonth timeInMonth : timeInMonths) {
			count += countHistoryTime(deviceIds, factorCodes, ColNameUtil.getColName(timeInMonth.getStart()), startTime,
					endTime);
		}
		return count;
	}

}
