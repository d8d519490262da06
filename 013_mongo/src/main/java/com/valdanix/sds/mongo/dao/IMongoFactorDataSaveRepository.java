/*
 * Declares write operations for device factor data: saving a correction batch, updating existing
 * models, and storing corrected value-time entries.
 */
package com.valdanix.sds.mongo.dao;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.model.DeviceDataModel;

import java.util.List;

public interface IMongoFactorDataSaveRepository {

	void save(CorrectDeviceFactorDatasDto datas);

	void update(List<DeviceDataModel> models);

	void saveCorrectValue(List<CorrectDeviceFactorValueTimeDto> values);
}
