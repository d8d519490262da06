/*
 * Writes device factor data into one MongoDB collection per month, naming the target collection
 * with ColNameUtil.getColName on each record's time. A single save goes straight to its
 * collection. Batch updates and corrected values are first grouped by collection name, then handed
 * one group at a time to the parent's per-collection methods.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Maps;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.mongo.util.ColNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnExpression("'${sds.save.storage.databases.mongodb.enabled}'.equals('true') and ${sds.split.month:true}")
public class MonthMongoFactorDataSaveRepository extends AbstractMongoFactorDataSaveRepository {

	@Autowired
	public MonthMongoFactorDataSaveRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public void save(CorrectDeviceFactorDatasDto dto) {
		save(ColNameUtil.getColName(dto.getTime()), dto);
	}
	
	@Override
	public void update(List<DeviceDataModel> modelList) {
		// Grouping uses the creation time, so each model is updated in the collection of the month
		// it was created in.
		Map<String, List<DeviceDataModel>> map = groupByCol(modelList, DeviceDataModel::getCreateDatetime);
		for (String colName : map.keySet()) {
			update(colName, map.get(colName));
		}
	}
	
	@Override
	public void saveCorrectValue(List<CorrectDeviceFactorValueTimeDto> list) {
		Map<String, List<CorrectDeviceFactorValueTimeDto>> map = groupByCol(list, FactorValueTimeDto::getTime);
		for (String colName : map.keySet()) {
			saveCorrectValue(colName, map.get(colName));
		}
	}
	
	/**
	 * Groups items by the collection name of their time and keeps input order within each group;
	 * because the map is a HashMap, the groups come back in no set order. An empty list gives an
	 * empty map.
	 */
	private <T> Map<String, List<T>> groupByCol(List<T> list, Function<T, Long> timeGetter) {
		Map<String, List<T>> map = Maps.newHashMap();
		for (T item : list) {
			String colName = ColNameUtil.getColName(timeGetter.apply(item));
			List<T> colList = map.computeIfAbsent(colName, k -> new ArrayList<>());
			colList.add(item);
		}
		return map;
	}
	
}
