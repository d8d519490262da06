/*
 * Keeps the latest value of each factor per device in one MongoDB document, found by its deviceId
 * field, and reads it back per device or as a sorted page. The three write paths (refreshCache,
 * refreshByModel, refreshWithCorrect) each load the document or start a new one. They merge the
 * incoming readings so that a strictly older acquisition time never replaces a stored value, then
 * save the whole document. Factor codes are stored with dots turned into '#' by spotTransformation
 * and turned back by transformationSpot on every read. The bean is registered when
 * sds.data.latest.store.db is "mongo" or absent.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.api.util.ParamUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.cache.FactorsCache;
import com.valdanix.sds.dao.MongoSdsRealtimeDao;
import com.valdanix.sds.dto.FactorTimeValue;
import com.valdanix.sds.dto.FactorTimeValueFront;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.model.SdsRealTimeData;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.ISdsRealtimeService;
import com.valdanix.sds.mongo.util.DateUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * mongo db实现方式
 */
@Service
@ConditionalOnProperty(name = "sds.data.latest.store.db", havingValue = "mongo",
		matchIfMissing = true)
public class MongoSdsRealtimeService implements ISdsRealtimeService {

	private Logger logger = LoggerFactory.getLogger(MongoSdsRealtimeService.class);

	@Autowired
	private MongoSdsRealtimeDao dao;

	/**
	 * Supplies factor definitions by code and device type; only the paged query uses it, to attach
	 * display names.
	 */
	@Autowired
	private FactorsCache factorsCache;

	/**
	 * Returns null when no document exists for the device, but an empty list when the document
	 * exists with no factors, so callers see two different "no data" results.
	 */
	@Override
	public List<Map<String, Object>> getRealTimeData(String deviceId) {
		Query query = Query.query(Criteria.where("deviceId").is(deviceId));
		SdsRealTimeData realTimeData = dao.findOne(query);
		if (realTimeData != null) {
			return dealResult(realTimeData);
		}
		return null;
	}

	/**
	 * Blank ids are skipped, and devices with no document or no factors are left out of the map
	 * rather than mapped to null, so the result can have fewer keys than ids given.
	 */
	@Override
	public Map<String, Object> getRealTimeDataBatch(String[] deviceIds) {
		if (null == deviceIds || deviceIds.length == 0) {
			logger.info("device id cannot be empty");
			throw new DeviceFactorDataException("deviceIds不能为空");
		}
		Map<String, Object> returnMap = Maps.newHashMap();

		for (String deviceId : deviceIds) {
			if (!StringUtils.isEmpty(deviceId)) {
				List<Map<String, Object>> realTimeData = this.getRealTimeData(deviceId);
				if (!CollectionUtils.isEmpty(realTimeData)) {
					returnMap.put(deviceId, realTimeData);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Both timestamps come from one clock read, so a new document gets equal create and update
	 * times.
	 */
	@Override
	public void refreshCache(String deviceId, List<DeviceFactorData> deviceFactorDataList) {
		long time = System.currentTimeMillis();
		Query query = Query.query(Criteria.where("deviceId").is(deviceId));
		SdsRealTimeData realTimeData = dao.findOne(query);
		if (realTimeData == null) {
			realTimeData = new SdsRealTimeData();
			realTimeData.setDeviceId(deviceId);
			realTimeData.setCreateTime(time);
		}
		realTimeData.setUpdateTime(time);
		Map<String, FactorTimeValue> factors = realTimeData.getFactors();
		deviceFactorDataList.forEach(deviceFactorData -> {
			// 时间验重
			FactorTimeValue old = factors.get(spotTransformation(deviceFactorData.getDeviceFactorCode()));
			// A reading is dropped only when the stored time is strictly later; an equal time
			// overwrites. Example: with stored time 1000, an incoming 1000 replaces the value and
			// an incoming 999 is ignored. Later list items are compared against values put by
			// earlier ones, so the newest reading per code wins.
			Boolean result = old == null ? false : old.getTime() > deviceFactorData.getAcquisitionDatetime();
			if (!result) {
				FactorTimeValue factorTimeValue = new FactorTimeValue();
				factorTimeValue.setTime(deviceFactorData.getAcquisitionDatetime());
				factorTimeValue.setValue(deviceFactorData.getDeviceFactorValue());
				factors.put(spotTransformation(deviceFactorData.getDeviceFactorCode()), factorTimeValue);
			}
		});
		realTimeData.setFactors(factors);
		dao.save(realTimeData);
		logger.debug("Method[refreshCache] save success, cost[{}]", System.currentTimeMillis() - time);
	}

	/**
	 * 刷新缓存
	 *
	 * @param deviceCode
	 *            设备code
	 * @param deviceDataList
	 *            设备数据
	 */
	@Override
	public void refreshByModel(String deviceCode, List<DeviceDataModel> deviceDataList) {
		// Uses each model's create time as the acquisition time and its corrected value as the
		// value, then hands the whole list to refreshCache for the merge.
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		for (DeviceDataModel model : deviceDataList) {
			DeviceFactorData dto = new DeviceFactorData();
			dto.setAcquisitionDatetime(model.getCreateDatetime());
			dto.setDeviceFactorCode(model.getFactorCode());
			dto.setDeviceFactorValue(model.getCorrectValue());
			deviceFactorDataList.add(dto);
		}
		refreshCache(deviceCode, deviceFactorDataList);
	}

	@Override
	public void refreshWithCorrect(String deviceCode, List<DeviceFactorData> deviceDataList) {
		long time = System.currentTimeMillis();
		// 避免重复数据
		Map<String, DeviceFactorData> map = Maps.newHashMap();
		// Collapses the input to one reading per raw factor code before touching the store. The
		// strict less-than keeps the first of two readings with the same time. Example: A@5, A@7,
		// A@7 leaves the A@7 from the second item.
		for (DeviceFactorData factorData : deviceDataList) {
			DeviceFactorData oldValue = map.get(factorData.getDeviceFactorCode());
			if (oldValue != null) {
				if (oldValue.getAcquisitionDatetime() < factorData.getAcquisitionDatetime()) {
					map.put(factorData.getDeviceFactorCode(), factorData);
				}
			} else {
				map.put(factorData.getDeviceFactorCode(), factorData);
			}
		}

		Query query = Query.query(Criteria.where("deviceId").is(deviceCode));
		SdsRealTimeData realTimeData = dao.findOne(query);
		if (realTimeData == null) {
			realTimeData = new SdsRealTimeData();
			realTimeData.setDeviceId(deviceCode);
			realTimeData.setCreateTime(time);
		}
		realTimeData.setUpdateTime(time);
		Map<String, FactorTimeValue> factors = realTimeData.getFactors();

		// Applies the same merge rule as refreshCache to the collapsed readings, so each code gets
		// at most one write.
		map.forEach((k, v) -> {
			// 时间验重
			FactorTimeValue old = factors.get(spotTransformation(k));
			Boolean result = old == null ? false : old.getTime() > v.getAcquisitionDatetime();
			if (!result) {
				FactorTimeValue factorTimeValue = new FactorTimeValue();
				factorTimeValue.setTime(v.getAcquisitionDatetime());
				factorTimeValue.setValue(v.getDeviceFactorValue());
				factors.put(spotTransformation(k), factorTimeValue);
			}
		});
		realTimeData.setFactors(factors);
		dao.save(realTimeData);
		logger.debug("Method[refreshWithCorrect] save success, cost[{}]", System.currentTimeMillis() - time);
	}

	@Override
	public QueryResult<SdsRealTimeDataDto> getPageRealTimeDataBatch(List<String> deviceIdList, Integer pageIndex,
			Integer pageSize, String sortField, String sortDirection) {
		long time = System.currentTimeMillis();
		ParamUtils.checkPage(pageIndex, pageSize);
		Criteria criteria = new Criteria();

		// A null or empty id list adds no filter, so the page is drawn from all device documents.
		if (deviceIdList != null && deviceIdList.size() != 0) {
			criteria.and("deviceId").in(deviceIdList);
		}

		Query query = Query.query(criteria);
		// Sorting is applied only for a non-empty field; "desc" in any letter case sorts
		// descending, and every other direction, including null, sorts ascending.
		if (StringUtils.isNotEmpty(sortField)) {
			if ("desc".equalsIgnoreCase(sortDirection)) {
				query.with(Sort.by(Sort.Direction.DESC, sortField));
			} else {
				query.with(Sort.by(Sort.Direction.ASC, sortField));
			}
		}
		Pageable pageable = PageRequest.of(pageIndex, pageSize);
		Page<SdsRealTimeData> realTimeData = dao.find(query, pageable);

		List<SdsRealTimeDataDto> result = Lists.newArrayList();
		realTimeData.getContent().forEach(one -> {
			// The first five characters of the device id serve as the device type for the
			// factor-name lookup.
			String deviceType = one.getDeviceId().substring(0, 5);
			SdsRealTimeDataDto realTimeDataDto = new SdsRealTimeDataDto();
			BeanUtils.copyProperties(one, realTimeDataDto);
			Map<String, FactorTimeValue> factors = one.getFactors();
			// Each stored key is turned back into dotted form for both the cache lookup and the
			// output key; a factor with no cached definition gets a null name.
			factors.forEach((k, v) -> {
				DeviceFactorModel deviceFactorModel = factorsCache.get(transformationSpot(k), deviceType);
				String name = deviceFactorModel != null ? deviceFactorModel.getName() : null;
				realTimeDataDto.getFactorsReal().put(transformationSpot(k),
						new FactorTimeValueFront(DateUtil.timestamp2DateStr(v.getTime()), name, v.getValue()));
			});
			result.add(realTimeDataDto);
		});
		try {
			logger.info("Method[getPageRealTimeDataBatch] query success, cost[{}]", System.currentTimeMillis() - time);
			return new QueryResult<>(result, realTimeData.getTotalElements());
		} catch (Exception e) {
			logger.error("getPageRealTimeDataBatch error  :{}", e.toString(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 处理结果返回值
	 */
	private List<Map<String, Object>> dealResult(SdsRealTimeData realTimeData) {
		// Emits one map per factor with the keys time, code and value, with the code restored to
		// dotted form; the order follows the iteration order of the factors map.
		List<Map<String, Object>> resultList = Lists.newArrayList();
		if (MapUtils.isNotEmpty(realTimeData.getFactors())) {
			realTimeData.getFactors().forEach((key, value) -> {
				Map<String, Object> resultMap = Maps.newHashMap();
				resultMap.put("time", value.getTime());
				resultMap.put("code", transformationSpot(key));
				resultMap.put("value", value.getValue());
				resultList.add(resultMap);
			});
		}
		return resultList;
	}

	/**
	 * 将因子中的点替换为#
	 * 
	 * @param factorName
	 *            因子编码
	 * @return 替换后的编码
	 */
	private String spotTransformation(String factorName) {
		// The argument is a regex, so the dot is escaped to match literally, and MongoDB reads
		// dots in field names as nested paths. Example: "a01.b" becomes "a01#b".
		return factorName.replaceAll("\\.", "#");
	}

	/**
	 * 将#换为.
	 * 
	 * @param factorName
	 *            因子编码
	 * @return 替换后的编码
	 */
	private String transformationSpot(String factorName) {
		// In the replacement string "\\." yields a literal dot, reversing spotTransformation:
		// "a01#b" becomes "a01.b".
		return factorName.replaceAll("#", "\\.");
	}

}
