/*
 * Stores and reads device factor readings in MongoDB, and is registered only when the `sds.db`
 * property is `mongo`. Each read checks its input with checks from the base class, passes the
 * query or aggregate to the repository, and turns the returned `DeviceDataModel` rows into DTOs or
 * into maps with the keys time, code and value. A raw flag picks the original value over the
 * corrected one. Paged history reads count over the whole range first, then fetch a page of
 * creation times, then fetch rows for those times, and finally group neighbouring rows that share
 * a time. Writes go through a bulk upsert, or through a read-modify-save of corrected values.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The SpEL expression compares the resolved property text with `mongo`, so any other value leaves
 * this bean out of the context.
 */
@Service
@ConditionalOnExpression("'${sds.db}'.equals('mongo')")
public class MongoDeviceFactorDataService extends AbstractDeviceFactorDataService {
	private Logger logger = LoggerFactory.getLogger(MongoDeviceFactorDataService.class);
	@Autowired
	private IDeviceFactorDataRepository deviceFactorDataRepository;

	@Override
	public void upsert(DeviceFactorsData deviceFactorsData) {
		// The inherited transformer turns one multi-factor message into one model per factor. The
		// timer starts after this conversion, so the logged cost covers only the bulk write to the
		// repository.
		List<DeviceDataModel> models = deviceFactorDataToModelTransformer.apply(deviceFactorsData);
		Long current = System.currentTimeMillis();
		deviceFactorDataRepository.upsertBulk(models);
		logger.info("upsert data size: {},cost: {} mm", models.size(),
				System.currentTimeMillis() - current);
	}

	@Override
	protected List<DeviceFactorData> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime) {
		// Rows keep the order the repository returns. Each DTO carries the corrected value, not
		// the original one.
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		List<DeviceDataModel> deviceDataModelList = deviceFactorDataRepository.getHistoryDataByDeviceId(deviceId,
				startTime, endTime);
		deviceDataModelList.forEach(model -> deviceFactorDataList.add(model2Dto(model, false)));
		return deviceFactorDataList;
	}

	@Override
	public List<DeviceFactorData> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime,
			String sort) {
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		// The repository result is copied into a new list that this method owns, because `sort`
		// changes the list in place.
		List<DeviceDataModel> deviceDataModelList = Lists.newArrayList(
				deviceFactorDataRepository.getHistoryDataByDeviceId(deviceId, startTime, endTime));
		// Calling `equalsIgnoreCase` on the literal means a null sort value is allowed. Any value
		// other than asc or desc leaves the repository order as it is.
		if ("desc".equalsIgnoreCase(sort)) {
			// Reversing the ascending time comparator gives newest first. For example, times 100,
			// 300 and 200 become 300, 200, 100.
			deviceDataModelList.sort(Comparator.comparingLong(DeviceDataModel::getCreateDatetime).reversed());
		} else if ("asc".equalsIgnoreCase(sort)) {
			deviceDataModelList.sort(Comparator.comparingLong(DeviceDataModel::getCreateDatetime));
		}
		deviceDataModelList.forEach(model -> deviceFactorDataList.add(model2Dto(model, false)));
		return deviceFactorDataList;
	}

	@Override
	protected QueryResult<List<Map<String, Object>>> doGetHistoryData(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, boolean isRaw, String sort) {
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodes);
		checkPage(pageNo, pageSize);
		List<DeviceDataModel> deviceFactorDataList = null;
		long totalElements = 0;
		// The total covers the whole time range, not just the page, so callers can work out the
		// page count.
		totalElements = deviceFactorDataRepository.countHistory(deviceId, factorCodes, startTime, endTime);
		// The page is picked by creation time first, and rows are then fetched only for the times
		// returned. The paging therefore works on times and not on single factor rows.
		List<Long> createDatetime = deviceFactorDataRepository.queryHistoryTime(deviceId, factorCodes, startTime,
				endTime, pageNo, pageSize);
		// A page past the end yields no times. In that case the result is an empty list, but the
		// total from the full count is kept.
		if (!CollectionUtils.isEmpty(createDatetime)) {
			deviceFactorDataList = deviceFactorDataRepository.queryHistory(deviceId, factorCodes, createDatetime,
					pageNo, pageSize, sort);
		} else {
			deviceFactorDataList = Lists.newArrayList();
		}
		return new QueryResult<List<Map<String, Object>>>(dealResult(deviceFactorDataList, isRaw), totalElements);
	}

	// 相邻且时间相同的记录归入同一个子list
	private List<List<Map<String, Object>>> dealResult(List<DeviceDataModel> deviceFactorDataList, boolean isRaw) {
		List<List<Map<String, Object>>> list = Lists.newArrayList();
		// Only rows next to each other with equal times are merged, so the grouping depends on the
		// order of the input. For example, times 100, 100, 200, 100 give three groups: [100, 100],
		// [200] and [100].
		long timeStamp = 0;
		for (DeviceDataModel model : deviceFactorDataList) {
			long createTime = model.getCreateDatetime();
			if (createTime != timeStamp) {
				timeStamp = createTime;
				list.add(new ArrayList<Map<String, Object>>());
			}
			// The group just opened or reused is always the last one in the list, so the current
			// row is appended there.
			List<Map<String, Object>> resultList = list.get(list.size() - 1);
			Map<String, Object> resultMap = Maps.newHashMap();
			resultMap.put("time", createTime);
			resultMap.put("code", model.getFactorCode());
			// A raw request returns the device's original reading; otherwise the corrected value
			// is returned.
			resultMap.put("value", isRaw ? model.getOriginalValue() : model.getCorrectValue());
			resultList.add(resultMap);
		}
		return list;
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		// Device and factor are checked, then the range goes through the base class's day-range
		// check, before the aggregate is computed by the repository.
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.avgOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.maxOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.minOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.sumOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, Long startTime, Long endTime) {
		// Only the time range is checked here, so a device id is passed to the repository without
		// validation.
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.countOfRaw(deviceId, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		// This overload also skips the device and factor checks, unlike the min, max, avg and sum
		// methods.
		checkTimeRangeDay(startTime, endTime);
		return deviceFactorDataRepository.countOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double maxOfDay(String deviceId, String factorCode, long time) {
		// Joda's `DateTime(long)` uses the JVM's default time zone. Flooring to the day gives
		// local midnight, and `plusDays(1)` gives the next midnight even on 23- or 25-hour days.
		// For example, 14:30 maps to the window from 00:00 that day to 00:00 the next day.
		long startDatetime = new DateTime(time).dayOfYear().roundFloorCopy().getMillis();
		long endDatetime = new DateTime(startDatetime).plusDays(1).getMillis();

		return deviceFactorDataRepository.maxOfDay(deviceId, factorCode, startDatetime, endDatetime);
	}

	@Override
	public Double minOfDay(String deviceId, String factorCode, long time) {
		// The day window is built the same way as in `maxOfDay`.
		long startDatetime = new DateTime(time).dayOfYear().roundFloorCopy().getMillis();
		long endDatetime = new DateTime(startDatetime).plusDays(1).getMillis();

		return deviceFactorDataRepository.minOfDay(deviceId, factorCode, startDatetime, endDatetime);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryDataPage(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageIndex, Integer pageSize) {
		checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
		checkPage(pageIndex, pageSize);

		// Unlike `doGetHistoryData`, this fetches a page of rows straight from the time range,
		// newest first, with no step that picks times first. The returned groups therefore follow
		// the row page.
		return new QueryResult<List<Map<String, Object>>>(
				dealResult(deviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, pageIndex,
						pageSize, "desc"), false),
				deviceFactorDataRepository.countHistory(deviceId, factorCodes, startTime, endTime));
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryDataRawPage(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageIndex, Integer pageSize) {
		checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
		checkPage(pageIndex, pageSize);

		// This is the same query as `getHistoryDataPage`, but the groups carry original values
		// instead of corrected ones.
		return new QueryResult<List<Map<String, Object>>>(
				dealResult(deviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, pageIndex,
						pageSize, "desc"), true),
				deviceFactorDataRepository.countHistory(deviceId, factorCodes, startTime, endTime));
	}

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceCode, List<String> factorList, Long startTime,
			Long endTime) {
		// This uses the general time-range check rather than the day-range check that the
		// single-factor aggregates use.
		checkTimeRange(startTime, endTime);
		checkDeviceIdAndFactorCodes(deviceCode, factorList);
		return deviceFactorDataRepository.dataOfRaw(deviceCode, factorList, startTime, endTime);
	}

	@Override
	public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceCode, List<String> factorList) {
		checkDeviceIdAndFactorCodes(deviceCode, factorList);
		return deviceFactorDataRepository.getFactorLatestStatData(deviceCode, factorList);
	}

	@Override
	public QueryResult<Map<String, Object>> findHistoryDataRaw(String deviceCode, final Long startDatetime,
			final Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize) {
		checkHistoryParam(startDatetime, endDatetime, pageIndex, pageSize, deviceCode, factorCode);
		// Rows come back newest first and are not grouped by time; each row becomes one map. No
		// `checkPage` call is made here.
		List<DeviceDataModel> deviceDataModels = deviceFactorDataRepository.queryHistory(deviceCode, factorCode,
				startDatetime, endDatetime, pageIndex, pageSize, "desc");
		// The total comes from `countHistoryNew`, not from the `countHistory` used by the grouped
		// history reads.
		long totalElements = deviceFactorDataRepository.countHistoryNew(deviceCode, factorCode, startDatetime,
				endDatetime);
		// A true flag puts each row's original value into the maps.
		return new QueryResult<>(dealResultList(deviceDataModels, true), totalElements);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> findHistoryDataRawByGroup(String deviceId, Long startTime,
			Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		// Grouped history with original values; the paging and sorting are shared with
		// `findHistoryDataByGroup`.
		return doFindHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, true, sort);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> findHistoryDataByGroup(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		return doFindHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, false, sort);
	}

	@Override
	public QueryResult<Map<String, Object>> findHistoryData(String deviceCode, final Long startDatetime,
			final Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize) {
		// This matches `findHistoryDataRaw` except that the maps carry corrected values.
		checkHistoryParam(startDatetime, endDatetime, pageIndex, pageSize, deviceCode, factorCode);
		List<DeviceDataModel> deviceDataModels = deviceFactorDataRepository.queryHistory(deviceCode, factorCode,
				startDatetime, endDatetime, pageIndex, pageSize, "desc");
		long totalElements = deviceFactorDataRepository.countHistoryNew(deviceCode, factorCode, startDatetime,
				endDatetime);
		return new QueryResult<>(dealResultList(deviceDataModels, false), totalElements);
	}

	@Override
	public List<DeviceFactorData> findLatestByTime(Long startDatetime, String deviceCode, List<String> list) {
		List<DeviceFactorData> deviceDataList = Lists.newArrayList();
		// Each rule throws `DeviceFactorDataException` before the repository is called. The time
		// must be positive, and the device code and factor list must not be empty.
		if (startDatetime == null || startDatetime <= 0) {
			throw new DeviceFactorDataException("时间参数不合法");
		}
		if (Strings.isNullOrEmpty(deviceCode)) {
			throw new DeviceFactorDataException("无效的设备id");
		}
		if (list == null || list.isEmpty()) {
			throw new DeviceFactorDataException("无效的因子编码");
		}
		List<DeviceDataModel> deviceFactorDataList = deviceFactorDataRepository.findLatestByTime(startDatetime,
				deviceCode, list);
		// The results are mapped to DTOs with corrected values.
		deviceFactorDataList.forEach(model -> deviceDataList.add(model2Dto(model, false)));
		return deviceDataList;
	}

	@Override
	public int updateValue(UpdateCorrectValue updateCorrectValue) {
		// Every row matching the device, factor and time gets the same new corrected value. The
		// original value is never touched.
		List<DeviceDataModel> models = deviceFactorDataRepository.findByTime(updateCorrectValue.getDeviceId(),
				updateCorrectValue.getFactorCode(), updateCorrectValue.getTime());
		models.stream().forEach(model -> model.setCorrectValue(updateCorrectValue.getCorrectValue()));
		deviceFactorDataRepository.saveFilteredFactorData(models);

		// The return value is the number of rows loaded and saved, and is 0 when nothing matches.
		return models.size();
	}

	@Override
	public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceCodes, List<String> factorCodes,
			long startTime, long endTime, int pageNo, int pageSize) {
		// This one query covers several devices and factors, and the paging is applied by the
		// repository.
		List<DeviceDataModel> models = deviceFactorDataRepository.queryMultiDataHistory(deviceCodes, factorCodes,
				startTime, endTime, pageNo, pageSize);
		List<DeviceFactorGroupData> groupDatas = new ArrayList<>();
		Map<String, DeviceFactorGroupData> map = Maps.newHashMap();
		for (DeviceDataModel model : models) {
			// The key joins device and time. For example, device d1 at time 1000 gives "d1_1000",
			// so all factors of one device at one instant go into a single group.
			String key = Joiner.on("_").join(model.getDeviceId(), model.getCreateDatetime());
			DeviceFactorGroupData groupData = map.get(key);
			if (groupData == null) {
				groupData = new DeviceFactorGroupData();
				groupData.setDeviceId(model.getDeviceId());
				groupData.setTime(model.getCreateDatetime());
				map.put(key, groupData);
				// The map gives lookup by key, while the list keeps groups in the order their
				// first row appeared.
				groupDatas.add(groupData);
			}
			groupData.putValue(model.getFactorCode(), model.getCorrectValue());
		}
		// The total comes from a separate count over the whole range, not from the size of the
		// page.
		Long count = deviceFactorDataRepository.countMultiDataHistory(deviceCodes, factorCodes, startTime, endTime);

		return new QueryResult<>(groupDatas, count);
	}

	/**
	 * Rows of every device for the factor on the day of time (midnight to the next midnight, as in
	 * maxOfDay), oldest first, with corrected values; values, when given, select the corrected
	 * values. The total counts the same rows over the whole day.
	 */
	@Override
	public QueryResult<DeviceFactorData> getDataByDayValue(String factorCode, List<String> values, Long time,
			Integer pageNo, Integer pageSize) {
		checkPage(pageNo, pageSize);
		// This builds the same local-midnight window as `maxOfDay`.
		long startDatetime = new DateTime(time).dayOfYear().roundFloorCopy().getMillis();
		long endDatetime = new DateTime(startDatetime).plusDays(1).getMillis();
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		// Only the chosen page of rows is turned into DTOs here.
		deviceFactorDataRepository.listDataByValue(factorCode, values, startDatetime, endDatetime, pageNo, pageSize)
				.forEach(model -> deviceFactorDataList.add(model2Dto(model, false)));
		return new QueryResult<>(deviceFactorDataList,
				deviceFactorDataRepository.countDataByValue(factorCode, values, startDatetime, endDatetime));
	}

	@Override
	public AsResult<List<Map<String, Object>>> queryHistoryData(String deviceCode, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		// The history is read with corrected values and the time-first paging of
		// `doGetHistoryData`.
		QueryResult<List<Map<String, Object>>> queryResult = doGetHistoryData(deviceCode, startTime, endTime,
				factorCodes, pageNo, pageSize, false, sort);
		// The base class wraps the grouped page, together with the page number and size, into the
		// `AsResult` shape.
		return convertToAsAResult(queryResult, pageNo, pageSize);
	}

	@Override
	protected QueryResult<List<Map<String, Object>>> doFindHistoryData(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, boolean isRaw, String sort) {
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodes);
		checkPage(pageNo, pageSize);
		List<DeviceDataModel> deviceFactorDataList = null;
		long totalElements = 0;
		// The total counts groups, and the rows for the chosen times are fetched without page
		// arguments. This differs from `doGetHistoryData`, which counts with `countHistory` and
		// passes the page again.
		totalElements = deviceFactorDataRepository.countHistoryByGroup(deviceId, factorCodes, startTime, endTime);
		List<Long> createDatetime = deviceFactorDataRepository.queryHistoryTime(deviceId, factorCodes, startTime,
				endTime, pageNo, pageSize);
		// An empty time page yields an empty list; the group count is still returned as the total.
		if (!CollectionUtils.isEmpty(createDatetime)) {
			deviceFactorDataList = deviceFactorDataRepository.queryHistory(deviceId, factorCodes, createDatetime,
					sort);
		} else {
			deviceFactorDataList = Lists.newArrayList();
		}
		return new QueryResult<List<Map<String, Object>>>(dealResult(deviceFactorDataList, isRaw), totalElements);
	}

	@Override
	protected List<DeviceFactorData> getLastDeviceFactorDataFromDb(String deviceId) {
		List<DeviceFactorData> deviceFactorDataList = new ArrayList<>();
		// The latest rows for the device come straight from the repository and are mapped with
		// corrected values.
		List<DeviceDataModel> deviceDataList = deviceFactorDataRepository.getLastDeviceFactorData(deviceId);
		deviceDataList.forEach(model -> deviceFactorDataList.add(model2Dto(model, false)));

		return deviceFactorDataList;
	}

	/**
	 * One map per row, in input order, with no grouping by time.
	 */
	private List<Map<String, Object>> dealResultList(List<DeviceDataModel> deviceFactorDataList, boolean isRaw) {
		List<Map<String, Object>> resultList = Lists.newArrayList();
		for (DeviceDataModel objectArray : deviceFactorDataList) {
			Map<String, Object> resultMap = deviceDataModelToMap(objectArray, isRaw);
			resultList.add(resultMap);
		}
		return resultList;
	}

	/**
	 * The keys are the same as those of the grouped maps, so callers can read both forms the same
	 * way.
	 */
	private Map<String, Object> deviceDataModelToMap(DeviceDataModel deviceDataModel, boolean isRaw) {

		Map<String, Object> resultMap = Maps.newHashMap();
		long createDatetime = deviceDataModel.getCreateDatetime();
		resultMap.put("time", createDatetime);
		resultMap.put("code", deviceDataModel.getFactorCode());
		resultMap.put("value", isRaw ? deviceDataModel.getOriginalValue() : deviceDataModel.getCorrectValue());
		return resultMap;
	}

	/**
	 * Every call in this class passes false, so the DTOs built here carry corrected values.
	 */
	private DeviceFactorData model2Dto(DeviceDataModel deviceDataModel, boolean isRaw) {
		DeviceFactorData deviceFactorData = new DeviceFactorData();
		deviceFactorData.setDeviceId(deviceDataModel.getDeviceId());
		deviceFactorData.setDeviceFactorCode(deviceDataModel.getFactorCode());
		if (isRaw) {
			deviceFactorData.setDeviceFactorValue(deviceDataModel.getOriginalValue());
		} else {
			deviceFactorData.setDeviceFactorValue(deviceDataModel.getCorrectValue());
		}
		deviceFactorData.setAcquisitionDatetime(deviceDataModel.getCreateDatetime());
		return deviceFactorData;
	}
}
