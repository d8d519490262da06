/*
 * Applies a manual correction to stored Mongo data. It loads the rows for a device, factor and
 * time through the read repository, sets correctValue on each one and writes them back. It then
 * pushes one CorrectDeviceFactorValueTimeDto through the inherited realtimeSaveService.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.mongo.dao.IMongoFactorDataReadRepository;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.model.DeviceDataModel;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Registered when Mongo is the save store, where MongoDaoConfig makes the save repository.
 */
@Service
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('mongodb')")
public class MongoDeviceFactorDataSaveService extends AbstractDeviceFactorDataSaveService {

	@Autowired
	private IMongoFactorDataReadRepository	readRepository;

	@Autowired
	private IMongoFactorDataSaveRepository	repository;

	@Override
	public int updateCorrectValue(UpdateCorrectValue value) {

		// When no row matches, update receives an empty list, the realtime save still runs, and
		// the method returns 0.
		List<DeviceDataModel> modelList = readRepository.findByTime(value.getDeviceId(), value.getFactorCode(), value.getTime());
		modelList.stream().forEach(model -> model.setCorrectValue(value.getCorrectValue()));
		repository.update(modelList);

		CorrectDeviceFactorValueTimeDto dto = new CorrectDeviceFactorValueTimeDto(value.getDeviceId(), value.getTime(), value.getFactorCode(),
				null, null, value.getCorrectValue());
		// This runs only after the update call, so the realtime view is sent the corrected value
		// after the store write.
		realtimeSaveService.save(value.getDeviceId(), Collections.singletonList(dto));

		// This is the number of rows matched and passed to update, not a count confirmed by the
		// store.
		return modelList.size();
	}
}
