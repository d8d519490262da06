/*
 * Keeps the latest value of each factor per device in a central cache hash, keyed by a device key
 * from CentralCacheKeyUtil with one field per factor code. Reads return the whole hash as a list
 * of time, code and value maps. refreshCache and refreshByModel update fields one at a time
 * through a read-compare-write helper. refreshWithCorrect collapses duplicates and writes all
 * fields in one putMapAll call without comparing against stored times. The bean is registered only
 * when sds.data.latest.store.db is "redis".
 */
package com.valdanix.sds.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.service.ISdsRealtimeService;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 中心缓存实现方式
 */
@Service
@ConditionalOnProperty(name = "sds.data.latest.store.db", havingValue = "redis")
public class RedisSdsRealtimeService implements ISdsRealtimeService {

	private Logger logger = LoggerFactory.getLogger(RedisSdsRealtimeService.class);

	/**
	 * Serializes field values for the bulk write in refreshWithCorrect.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	@Autowired
	protected ICentralCacheService ccs;

	/**
	 * Throws on an empty id and returns null when the hash is missing or empty; otherwise returns
	 * one map per field.
	 */
	@Override
	public List<Map<String, Object>> getRealTimeData(String deviceId) {
		if (StringUtils.isEmpty(deviceId)) {
			logger.error("deviceId cannot be empty");
			throw new DeviceFactorDataException("deviceId不能为空");
		}
		Map<String, ?> deviceFactorAttrMap = this.get(deviceId);

		if (MapUtils.isEmpty(deviceFactorAttrMap)) {
			return null;
		}
		List<DeviceFactorData> deviceFactorData = this.translateFromMap(deviceId, deviceFactorAttrMap);
		return dealResult(deviceFactorData);
	}

	/**
	 * Blank ids are filtered out before calling getRealTimeData, so its empty-id exception never
	 * fires here, and devices with no data are left out of the result map.
	 */
	@Override
	public Map<String, Object> getRealTimeDataBatch(String[] deviceIds) {
		if (null == deviceIds || deviceIds.length == 0) {
			logger.info("device id cannot be empty");
			throw new DeviceFactorDataException("deviceIds不能为空");
		}
		Map<String, Object> returnMap = Maps.newHashMap();

		for (String deviceId : deviceIds) {
			if (!org.apache.commons.lang3.StringUtils.isEmpty(deviceId)) {
				List<Map<String, Object>> realTimeData = this.getRealTimeData(deviceId);
				if (!CollectionUtils.isEmpty(realTimeData)) {
					returnMap.put(deviceId, realTimeData);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Each reading is compared and written on its own, so readings for the same code in one list
	 * are applied in order and the newest survives.
	 */
	@Override
	public void refreshCache(String deviceCode, List<DeviceFactorData> deviceDataList) {
		String ccsKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
		for (DeviceFactorData deviceFactorData : deviceDataList) {
			refreshCache(ccsKey, deviceFactorData);
		}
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
		// Uses the create time as the acquisition time and the corrected value as the value, then
		// writes each model field by field through the same compare-and-write helper.
		String ccsKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
		for (DeviceDataModel model : deviceDataList) {
			DeviceFactorData dto = new DeviceFactorData();
			dto.setAcquisitionDatetime(model.getCreateDatetime());
			dto.setDeviceFactorCode(model.getFactorCode());
			dto.setDeviceFactorValue(model.getCorrectValue());
			refreshCache(ccsKey, dto);
		}
	}

	@Override
	public void refreshWithCorrect(String deviceCode, List<DeviceFactorData> deviceDataList) {
		// 避免重复数据
		Map<String, DeviceFactorData> map = Maps.newHashMap();
		// Keeps one reading per factor code, and the strict less-than keeps the first of two
		// readings with equal times.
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
		Map<String, String> ccsDataMap = Maps.newHashMap();
		// Each field becomes a JSON string holding correctValue, converted with String.valueOf,
		// and createDatetime. It overwrites the cached field whatever time that field holds.
		map.forEach((k, v) -> {
			Map<String, Object> value = new HashMap<>(4);
			value.put("correctValue", String.valueOf(v.getCorrectedFactorValue()));
			value.put("createDatetime", v.getAcquisitionDatetime());
			ccsDataMap.put(k, toJsonString(value));
		});

		String ccsKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
		ccs.putMapAll(ccsKey, ccsDataMap);
	}

	@Override
	public QueryResult<SdsRealTimeDataDto> getPageRealTimeDataBatch(List<String> deviceIdList, Integer pageIndex,
			Integer pageSize, String sortField, String sortDirection) {
		return null;
	}

	/**
	 * Reads the cached field as a Map and casts its createDatetime to Long. The field is
	 * overwritten when the incoming acquisition time is strictly later, or when the cached time
	 * runs ahead of the current clock by more than clearance. The second case lets a future-dated
	 * entry be replaced by an older reading. A reading with an equal time is not written.
	 */
	private void refreshCache(String ccsKey, DeviceFactorData data) {
		Map<String, Object> map = ccs.getMapField(ccsKey, data.getDeviceFactorCode(), Map.class);
		if (map != null) {
			Long createDatetime = (Long) map.get("createDatetime");
			// 采集时间更新，或缓存时间超前当前时间超过clearance时覆盖
			if (data.getAcquisitionDatetime() > createDatetime
					|| createDatetime - System.currentTimeMillis() > clearance) {
				map.put("correctValue", data.getDeviceFactorValue());
				map.put("createDatetime", data.getAcquisitionDatetime());
				ccs.putMapValue(ccsKey, data.getDeviceFactorCode(), map);
			}
		} else {
			// A missing field is created with the incoming value and time, with no comparison.
			map = Maps.newHashMap();
			map.put("correctValue", data.getDeviceFactorValue());
			map.put("createDatetime", data.getAcquisitionDatetime());
			ccs.putMapValue(ccsKey, data.getDeviceFactorCode(), map);
		}
	}

	/**
	 * Fetches every field of the device's hash, reading each value as a Map; getRealTimeData
	 * builds its result from this.
	 */
	public Map<String, ?> get(String deviceId) {
		String key = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
		return ccs.getAll(key, Map.class);
	}

	/**
	 * 将对象转化为json串
	 * 
	 * @param:Object
	 * @return:String
	 */
	private String toJsonString(Object value) {
		// If serialization fails, the error is logged and the value's toString is stored instead,
		// so the write still goes through.
		try {
			return objectMapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			logger.error(e.toString(), e);
			return String.valueOf(value);
		}
	}

	/**
	 * Expects each field value to be a Map whose createDatetime reads back as a Long; the factor
	 * code is the field name as stored.
	 */
	private List<DeviceFactorData> translateFromMap(String deviceId, Map<String, ?> deviceFactorAttrMap) {
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		for (Map.Entry<String, ?> attribute : deviceFactorAttrMap.entrySet()) {
			DeviceFactorData factorData = new DeviceFactorData();
			factorData.setDeviceId(deviceId);
			factorData.setDeviceFactorCode(attribute.getKey());
			Map<String, Object> value = (Map<String, Object>) attribute.getValue();
			factorData.setDeviceFactorValue(value.get("correctValue"));
			factorData.setAcquisitionDatetime((Long) value.get("createDatetime"));
			deviceFactorDataList.add(factorData);
		}
		return deviceFactorDataList;
	}

	/**
	 * 处理结果返回值
	 */
	private List<Map<String, Object>> dealResult(List<DeviceFactorData> factorDataList) {
		// Returns the codes exactly as stored, with no '#' to dot translation, and returns an
		// empty list for null or empty input.
		List<Map<String, Object>> resultList = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(factorDataList)) {
			factorDataList.forEach(factorData -> {
				Map<String, Object> resultMap = Maps.newHashMap();
				resultMap.put("time", factorData.getAcquisitionDatetime());
				resultMap.put("code", factorData.getDeviceFactorCode());
				resultMap.put("value", factorData.getDeviceFactorValue());
				resultList.add(resultMap);
			});
		}
		return resultList;
	}

}
