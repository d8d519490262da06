/*
 * Keeps one MongoDB document per device holding the latest time-stamped corrected value of each
 * factor, and reads those documents back as display pages. Both save overloads load the device's
 * document or create it, merge incoming values into its factor map by code while refusing to
 * replace a stored value that is strictly newer, and then write the whole document back. Factor
 * codes are stored with each dot turned into '#', because MongoDB reads dots in field names as
 * nested paths, and are turned back on read.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.api.util.ParamUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dao.MongoSdsRealtimeDao;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorTimeValue;
import com.valdanix.sds.dto.FactorTimeValueFront;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.factor.cache.FactorsCache;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.model.SdsRealTimeData;
import com.valdanix.sds.mongo.util.DateUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class OriginalSdsRealtimeService {

	private Logger logger = LoggerFactory.getLogger(OriginalSdsRealtimeService.class);
	
	@Autowired
	private MongoSdsRealtimeDao dao;
	@Autowired
	private FactorsCache factorsCache;
	
	/**
	 * Collapses the list to one entry per code, then merges it into the stored factors. Within the
	 * list only a strictly later time replaces an earlier one, so on a tie the first entry seen
	 * stays: A@5 then A@3 keeps A@5, while A@5 then A@5 keeps the first.
	 */
	public void save(String deviceId, List<CorrectDeviceFactorValueTimeDto> list) {
		long time = System.currentTimeMillis();
		Map<String, CorrectDeviceFactorValueTimeDto> map = Maps.newHashMap();
		for (CorrectDeviceFactorValueTimeDto item : list) {
			CorrectDeviceFactorValueTimeDto oldValue = map.get(item.getCode());
			if (oldValue != null) {
				if (oldValue.getTime() < item.getTime()) {
					map.put(item.getCode(), item);
				}
				continue;
			}
			map.put(item.getCode(), item);
		}
		
		// createTime is set only when the document is new, so it keeps the time of the first save
		// while updateTime moves on every call.
		SdsRealTimeData model = dao.findById(deviceId).orElse(null);
		if (model == null) {
			model = new SdsRealTimeData();
			model.setDeviceId(deviceId);
			model.setCreateTime(time);
		}
		model.setUpdateTime(time);
		
		// The factor map is changed in place and saved with the model, so getFactors must return a
		// mutable map, also on a freshly built document.
		Map<String, FactorTimeValue> dbFactorMap = model.getFactors();
		map.forEach((k, v) -> {
			String code = encode(k);
			FactorTimeValue dbTimeValue = dbFactorMap.get(code);
			// The stored value is kept only if it is strictly newer. With stored time 100, an
			// incoming 100 overwrites it and an incoming 99 is dropped.
			if (dbTimeValue != null && dbTimeValue.getTime() > v.getTime()) {
				return;
			}
			FactorTimeValue factorTimeValue = new FactorTimeValue();
			factorTimeValue.setTime(v.getTime());
			// Only the corrected value is persisted; the raw value in the DTO is not stored.
			factorTimeValue.setValue(v.getCorrectValue());
			dbFactorMap.put(code, factorTimeValue);
			
		});
		dao.save(model);
		logger.debug("refreshWithCorrect - end, cost:{}", (System.currentTimeMillis() - time));
	}
	
	/**
	 * Every item in the batch takes the batch timestamp dto.getTime(). Items are not deduplicated,
	 * so a later item with the same code overwrites an earlier one. occurTime and updateTime are
	 * set even when every factor is rejected as older.
	 */
	public void save(CorrectDeviceFactorDatasDto dto) {
		long currentTime = System.currentTimeMillis();
		String deviceId = dto.getDeviceId();
		
		SdsRealTimeData model = dao.findById(deviceId).orElse(null);
		if (model == null) {
			model = new SdsRealTimeData();
			model.setDeviceId(deviceId);
			model.setCreateTime(currentTime);
		}
		model.setOccurTime(dto.getOccurTime());
		model.setUpdateTime(currentTime);
		
		Map<String, FactorTimeValue> dbFactorMap = model.getFactors();
		dto.getDataList().forEach(data -> {
			String code = encode(data.getCode());
			FactorTimeValue dbTimeValue = dbFactorMap.get(code);
			if (dbTimeValue != null && dbTimeValue.getTime() > dto.getTime()) {
				return;
			}
			FactorTimeValue factorTimeValue = new FactorTimeValue();
			factorTimeValue.setTime(dto.getTime());
			factorTimeValue.setValue(data.getCorrectValue());
			dbFactorMap.put(code, factorTimeValue);
		});
		
		dao.save(model);
		logger.debug("save - sds save original realtime end, mongo cost:{}",
				(System.currentTimeMillis() - currentTime));
	}
	
	
	/**
	 * With a null or empty id list there is no filter, and every device document is paged. Sorting
	 * is applied only when a field is given, and any direction other than "desc" in any case,
	 * including null, sorts ascending. pageIndex goes straight to PageRequest.of, which counts
	 * from zero.
	 */
	public QueryResult<SdsRealTimeDataDto> getPage(List<String> deviceIdList, String sortField, String sortDirection, Integer pageIndex, Integer pageSize) {
		ParamUtils.checkPage(pageIndex, pageSize);
		Criteria criteria = new Criteria();
		if (deviceIdList != null && deviceIdList.size() != 0) {
			criteria.and("deviceId").in(deviceIdList);
		}
		Query query = Query.query(criteria);
		if (StringUtils.isNotEmpty(sortField)) {
			if ("desc".equalsIgnoreCase(sortDirection)) {
				query.with(Sort.by(Sort.Direction.DESC, sortField));
			} else {
				query.with(Sort.by(Sort.Direction.ASC, sortField));
			}
		}
		Page<SdsRealTimeData> page = dao.find(query, PageRequest.of(pageIndex, pageSize));
		
		List<SdsRealTimeDataDto> resultList = Lists.newArrayList();
		
		page.getContent().forEach(model -> {
			// The first five characters of the device id serve as the device type for the
			// factor-name lookup, so ids must have at least five characters or substring throws.
			String deviceType = model.getDeviceId().substring(0, 5);
			
			SdsRealTimeDataDto dto = new SdsRealTimeDataDto();
			BeanUtils.copyProperties(model, dto);
			
			Map<String, FactorTimeValue> factorMap = model.getFactors();
			factorMap.forEach((code, v) -> {
				// Decoding restores the dotted code that the factor cache and callers use.
				code = decode(code);
				DeviceFactorModel factorModel = factorsCache.get(deviceType, code);
				// A factor unknown to the cache is still returned, with a null name.
				String name = factorModel != null ? factorModel.getName() : null;
				dto.getFactorsReal().put(code, 
						new FactorTimeValueFront(DateUtil.timestamp2DateStr(v.getTime()), name, v.getValue()));
				
			});
			
			resultList.add(dto);
		});
		// The total is the count of all matching documents, not the size of this page.
		return new QueryResult<>(resultList, page.getTotalElements());
	}
	
	/**
	 * The regex "\\." matches a literal dot, so "a.b.c" is stored as "a#b#c". The pair round-trips
	 * only for codes that do not already contain '#'.
	 */
	private String encode(String factorCode) {
		return factorCode.replaceAll("\\.", "#");	
	}
	
	private String decode(String factorCode) {
		// In the replacement string "\\." yields a plain dot, so "a#b#c" comes back as "a.b.c".
		return factorCode.replaceAll("#", "\\.");	
	}
	
	
}
