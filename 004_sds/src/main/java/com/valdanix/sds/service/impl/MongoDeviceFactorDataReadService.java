/*
 * Serves reads of device factor data from Mongo. Arguments go through checks inherited from
 * AbstractDeviceFactorDataReadService, then to one of two repositories. Aggregates (max, min, sum,
 * avg and statistics rows) go to the statistics repository, while counts, history and latest-value
 * queries go to the read repository. Several paged history methods work in steps: count the total,
 * fetch one page of distinct times, load every row at those times, then group the rows by
 * createDatetime, so a page holds whole time points rather than single factor rows. The DTOs carry
 * correctValue unless the raw variant asks for originalValue.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.mongo.dao.IMongoFactorDataReadRepository;
import com.valdanix.sds.mongo.dao.IMongoFactorDataStatisticsReadRepository;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered when MongoDaoConfig makes the Mongo read repository: Mongo is the save, hot or cold
 * store.
 */
@Service
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('mongodb')"
        + " or '${sds.read.storage.cold.database}'.equals('mongodb')"
        + " or '${sds.read.storage.hot.database}'.equals('mongodb')")
public class MongoDeviceFactorDataReadService extends AbstractDeviceFactorDataReadService {

	/**
	 * Serves the aggregate methods: maxOfRaw, minOfRaw, sumOfRaw, avgOfRaw, dataOfRaw, maxOfDay
	 * and minOfDay.
	 */
	@Autowired
	private IMongoFactorDataStatisticsReadRepository	statisticsReadRepository;

	/**
	 * Serves counts, history pages, latest values and the multi-device query.
	 */
	@Autowired
	private IMongoFactorDataReadRepository	repository;

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		// The checks run before the repository call. The range goes through checkTimeRangeDay,
		// whereas dataOfRaw uses checkTimeRange.
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);

		return statisticsReadRepository.maxOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);

		return statisticsReadRepository.minOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);

		return statisticsReadRepository.sumOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {

		checkDeviceIdAndFactorCode(deviceId, factorCode);
		checkTimeRangeDay(startTime, endTime);

		return statisticsReadRepository.avgOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime) {
		// Here the time range is checked before the ids, which is the reverse of the single-factor
		// aggregates.
		checkTimeRange(startTime, endTime);
		checkDeviceIdAndFactorCodes(deviceId, factorCodeList);
		return statisticsReadRepository.dataOfRaw(deviceId, factorCodeList, startTime, endTime);
	}

	@Override
	public Double maxOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
		// No checks are applied here or in minOfDay. The arguments go to the repository as given.
		return statisticsReadRepository.maxOfDay(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double minOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
		return statisticsReadRepository.minOfDay(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, Long startTime, Long endTime) {
		// Only the range is checked. The device id, and the factor code in the overload below, are
		// passed on without a check.
		checkTimeRangeDay(startTime, endTime);
		return repository.countOfRaw(deviceId, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		checkTimeRangeDay(startTime, endTime);
		return repository.countOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public List<DeviceFactorValueTimeDto> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime, String sort) {
		// The sort string becomes the Sort.Direction given to the repository. This call is not
		// paged, and each row maps to one DTO carrying the correct value.
		Sort.Direction direction = getDirection(sort);
		List<DeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
		List<DeviceDataModel> modelList = repository.getHistoryDataByDeviceId(deviceId, startTime, endTime, direction);
		modelList.forEach(n -> dtoList.add(model2Dto(n, false)));
		return dtoList;
	}

	@Override
	public QueryResult<DeviceFactorValueTimeDto> getHistoryDeviceFactorDataPage(String deviceId, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		Sort.Direction direction = getDirection(sort);
		// The null factor list is passed to both the count and the time query, so the total and
		// the page are taken over the same set.
		checkPage(pageNo, pageSize);
		List<DeviceDataModel> deviceFactorDataList = null;
		long totalElements = 0;
		// The total is counted with its own query, apart from the page.
		totalElements = repository.countHistory(deviceId, null, startTime, endTime);
		List<Long> timeList = repository.queryHistoryTime(deviceId, null,
				startTime, endTime, direction, pageNo, pageSize);
		// An empty time list skips the second query; the total from countHistory is still
		// returned. The times are the page already, so every row at them is loaded (limit 0).
		if (!CollectionUtils.isEmpty(timeList)) {
			deviceFactorDataList = repository.queryHistory(deviceId, null,
					timeList, direction, 1, 0);
		} else {
			deviceFactorDataList = Lists.newArrayList();
		}
		List<DeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
		deviceFactorDataList.forEach(n -> dtoList.add(model2Dto(n,false)));
		return new QueryResult<>(dtoList, totalElements);
	}


	/**
	 * Applies both checkHistoryParam and checkPage, then counts, pages by time and loads rows. For
	 * example, a page of times [t1, t2] with factors a and b at t1 and only a at t2 groups into
	 * [[a@t1, b@t1], [a@t2]].
	 */
	@Override
	protected QueryResult<List<DeviceFactorValueTimeDto>> doGetHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodeList, Integer pageNo, Integer pageSize, boolean isRaw,String sort) {
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
		checkPage(pageNo, pageSize);
		List<DeviceDataModel> deviceFactorDataList = null;
		long totalElements = 0;
		totalElements = repository.countHistory(deviceId, factorCodeList, startTime, endTime);
		List<Long> timeList = repository.queryHistoryTime(deviceId, factorCodeList, startTime, endTime, direction, pageNo, pageSize);
		if (!CollectionUtils.isEmpty(timeList)) {
			// The times are already the page, so every row at those times is loaded.
			deviceFactorDataList = repository.queryHistory(deviceId, factorCodeList, timeList, direction);
		} else {
			deviceFactorDataList = Lists.newArrayList();
		}

		// Grouping is keyed by createDatetime, and isRaw picks originalValue over correctValue.
		return new QueryResult<>(groupByTime(deviceFactorDataList, isRaw), totalElements);
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataPage(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
		checkPage(pageNo, pageSize);
		// The row query is paged directly, without first collecting a page of times. The returned
		// rows are grouped with correct values, and the total comes from countHistory.
		return new QueryResult<>(groupByTime(repository.queryHistory(deviceId, factorCodeList, startTime, endTime, direction, pageNo, pageSize), false),
				repository.countHistory(deviceId, factorCodeList, startTime, endTime));
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRawPage(String deviceId, List<String> factorCodeList, Long startTime, Long endTime,String sort, Integer pageNo, Integer pageSize) {
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
		checkPage(pageNo, pageSize);
		// This is the same as getHistoryDataPage, except that isRaw is true, so the groups carry
		// originalValue.
		return new QueryResult<>(groupByTime(repository.queryHistory(deviceId, factorCodeList, startTime, endTime, direction, pageNo, pageSize), true),
				repository.countHistory(deviceId, factorCodeList, startTime, endTime));
	}

	@Override
	public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {

		// The repository's grouped result is returned as is, with no mapping in this class.
		checkDeviceIdAndFactorCodes(deviceId,factorCodeList);

		return  repository.getFactorLatestStatData(deviceId, factorCodeList);

	}

	@Override
	public QueryResult<FactorValueTimeDto> findHistoryDataRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort,  Integer pageNo, Integer pageSize) {
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
		// Unlike the grouped variants, this method calls no checkPage. The rows stay flat, one
		// FactorValueTimeDto each, and the total comes from countHistoryNew rather than
		// countHistory.
		List<DeviceDataModel> modelList = repository.queryHistory(deviceId, factorCodeList, startTime, endTime, direction, pageNo, pageSize);
		long totalElements = repository.countHistoryNew(deviceId, factorCodeList, startTime, endTime);


		return new QueryResult<>(dealResultList(modelList, true), totalElements);
	}

	@Override
	public QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort,  Integer pageNo, Integer pageSize) {
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
		List<DeviceDataModel> modelList = repository.queryHistory(deviceId, factorCodeList, startTime, endTime, direction, pageNo, pageSize);
		long totalElements = repository.countHistoryNew(deviceId, factorCodeList, startTime, endTime);
		// This is the flat counterpart of findHistoryDataRaw, carrying correct values.
		return new QueryResult<>(dealResultList(modelList, false), totalElements);
	}
	

	@Override
	public List<DeviceFactorValueTimeDto> findLatestByTime(String deviceId, List<String> factorCodeList, Long time) {
		List<DeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
		// The checks go in order: time, device id, factor list. The first one that fails throws
		// DeviceFactorDataException, and a null or non-positive time, an empty id or an empty list
		// is rejected.
		if (time == null || time <= 0) {
			throw new DeviceFactorDataException("时间参数不合法");
		}
		if (Strings.isNullOrEmpty(deviceId)) {
			throw new DeviceFactorDataException("无效的设备id");
		}
		if (factorCodeList == null || factorCodeList.isEmpty()) {
			throw new DeviceFactorDataException("无效的因子编码");
		}

		// The repository takes the time first, in a different argument order from this method.
		List<DeviceDataModel> modelList = repository.findLatestByTime(time, deviceId, factorCodeList);
		modelList.forEach(n -> dtoList.add(model2Dto(n, false)));
		return dtoList;
	}

	@Override
	public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIdList, List<String> factorCodeList, long startTime,
																   long endTime, String sort, int pageNo, int pageSize) {
		// No checks are made here, and the primitive long and int parameters cannot be null.
		Sort.Direction direction = getDirection(sort);

		List<DeviceDataModel> models = repository.queryMultiDataHistory(deviceIdList, factorCodeList, startTime, endTime, direction, pageNo, pageSize);
		List<DeviceFactorGroupData> groupDatas = new ArrayList<>();

		// The key is deviceId_createDatetime, so every row of one device at one time lands in one
		// group. For example, rows (d1,t1,a), (d1,t1,b) and (d2,t1,a) give the keys d1_t1 and
		// d2_t1, which makes two groups, the first holding a and b. The map is used only for
		// lookup. groupDatas keeps the groups in the order in which they first appear among the
		// models.
		Map<String, DeviceFactorGroupData> map = Maps.newHashMap();
		String key;
		for (DeviceDataModel model : models) {
			key = Joiner.on("_").join(model.getDeviceId(), model.getCreateDatetime());
			DeviceFactorGroupData groupData = map.get(key);
			if (groupData == null) {
				groupData = new DeviceFactorGroupData();
				groupData.setDeviceId(model.getDeviceId());
				groupData.setTime(model.getCreateDatetime());
				map.put(key, groupData);
				groupDatas.add(groupData);
			}
			// Each group's factor values are correct values, not original values.
			groupData.putValue(model.getFactorCode(), model.getCorrectValue());
		}

		// The total comes from a separate count query, not from the size of the page.
		Long count = repository.countMultiDataHistory(deviceIdList, factorCodeList, startTime, endTime);
		return new QueryResult<>(groupDatas, count);
	}


	@Override
	public AsResult<List<DeviceFactorValueTimeDto>> queryHistoryData(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		// This runs the grouped history path with correct values. The raw QueryResult is then
		// converted together with pageNo and pageSize.
		QueryResult queryResult = doGetHistoryData(deviceId, startTime, endTime, factorCodeList, pageNo, pageSize, false,sort);
		return convertToAsAResult(queryResult, pageNo, pageSize);
	}

	@Override
	protected QueryResult<List<DeviceFactorValueTimeDto>> doFindHistoryData(String deviceIds, Long startTime,
																			Long endTime, List<String> factorCodeList, Integer pageNo, Integer pageSize, boolean isRaw,String sort) {

		// The parameters are checked on the whole comma-separated string, before it is split.
		Sort.Direction direction = getDirection(sort);
		checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceIds, factorCodeList);
		checkPage(pageNo, pageSize);
		List<DeviceDataModel> deviceFactorDataList = Lists.newArrayList();
		long totalElements = 0;

		// deviceIds is a comma-separated list of device ids
		List<String> deviceIdList = Lists.newArrayList(deviceIds.split(","));
		// Each device gets the same pageNo and pageSize, so each is paged on its own. Their totals
		// are added, and their rows are joined into one list. split(",") keeps empty entries
		// inside the string, so "a,,b" gives ["a", "", "b"].
		for (String deviceId : deviceIdList) {
			totalElements += repository.countHistoryByGroup(deviceId, factorCodeList, startTime, endTime);
			List<Long> timeList = repository.queryHistoryTime(deviceId, factorCodeList,
					startTime, endTime, direction, pageNo, pageSize);
			
			if (!CollectionUtils.isEmpty(timeList)) {
				deviceFactorDataList.addAll(repository.queryHistory(deviceId, factorCodeList,
						timeList, direction));
			}

		}



		// The grouping key is createDatetime alone, without the device id, and it is applied to
		// the rows of all the devices together.
		return new QueryResult<>(groupByTime(deviceFactorDataList, isRaw), totalElements);
	}

	/**
	 * Builds one DTO per row in input order, with no grouping.
	 */
	private List<FactorValueTimeDto> dealResultList(List<DeviceDataModel> modelList, boolean isRaw){
		List<FactorValueTimeDto> resultList = Lists.newArrayList();
		for (DeviceDataModel model : modelList) {
			FactorValueTimeDto dto = deviceDataModelToMap(model, isRaw);
			resultList.add(dto);
		}

		return resultList;
	}

	private FactorValueTimeDto deviceDataModelToMap(
			DeviceDataModel deviceDataModel, boolean isRaw) {


		// The third constructor argument is always null here, and isRaw picks which stored value
		// becomes the value.
		FactorValueTimeDto dto = new FactorValueTimeDto(deviceDataModel.getCreateDatetime(),
				deviceDataModel.getFactorCode(), null,
				isRaw ? deviceDataModel.getOriginalValue() : deviceDataModel.getCorrectValue());

		// The occur, create and update times are copied so that the flat result carries them too.
		dto.setOccurTime(deviceDataModel.getOccurTime());
		dto.setCreateTime(deviceDataModel.getCreateTime());
		dto.setUpdateTime(deviceDataModel.getUpdateTime());
		return dto;
	}


	/**
	 * Mirrors deviceDataModelToMap but also sets the device id. model2Dto is what
	 * getHistoryDeviceFactorData, getHistoryDeviceFactorDataPage, findLatestByTime and groupByTime
	 * use.
	 */
	private DeviceFactorValueTimeDto model2Dto(DeviceDataModel model, boolean isRaw) {
		DeviceFactorValueTimeDto dto = new DeviceFactorValueTimeDto(model.getDeviceId(), model.getCreateDatetime(),
				model.getFactorCode(), null, isRaw ? model.getOriginalValue() : model.getCorrectValue());
		dto.setOccurTime(model.getOccurTime());
		dto.setCreateTime(model.getCreateTime());
		dto.setUpdateTime(model.getUpdateTime());
		return dto;
	}

	/**
	 * Uses createDatetime as the key and model2Dto as the mapper, with isRaw applied to every row.
	 */
	private List<List<DeviceFactorValueTimeDto>> groupByTime(List<DeviceDataModel> modelList, boolean isRaw) {
		return DeviceFactorDataUtil.groupByTime(modelList, DeviceDataModel::getCreateDatetime,
				model -> model2Dto(model, isRaw));
	}

}
