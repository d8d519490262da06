/*
 * Writes device data into the single MongoDB collection "device_data" by passing that name to the
 * inherited save, update and correct-value operations. The bean is created only when the save-side
 * mongodb flag is "true" and month splitting is off.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 实现原始数据保存仓库
 *
 */
@Component
@ConditionalOnExpression("'${sds.save.storage.databases.mongodb.enabled}'.equals('true') and !${sds.split.month}")
public class MongoFactorDataSaveRepository extends AbstractMongoFactorDataSaveRepository {
	
	/**
	 * All three write paths use this name, so the saved, updated and corrected data land in the
	 * same collection the read repository queries.
	 */
	private static final String COL_NAME = "device_data";
	
	@Autowired
	public MongoFactorDataSaveRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public void save(CorrectDeviceFactorDatasDto dto) {
		save(COL_NAME, dto);
	}

	@Override
	public void update(List<DeviceDataModel> modelList) {
		// The whole list is handed over in one call, so the inherited update decides how each
		// model is matched.
		update(COL_NAME, modelList);
	}

	@Override
	public void saveCorrectValue(List<CorrectDeviceFactorValueTimeDto> list) {
		saveCorrectValue(COL_NAME, list);
	}
}
