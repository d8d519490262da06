/*
 * Saves one corrected value to TSDB. It builds a single CorrectDeviceFactorValueTimeDto from the
 * update, with two fields left null, and writes it through the TSDB save repository. It then hands
 * the same list to the inherited real-time save service.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Registered when TSDB is the save store, where TsdbDaoConfig makes the save repository.
 */
@Service
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('tsdb')")
public class TsdbDeviceFactorDataSaveService extends AbstractDeviceFactorDataSaveService {

    @Autowired
    private TsdbFactorDataSaveRepository repository;

    @Override
    public int updateCorrectValue(UpdateCorrectValue value) {
        CorrectDeviceFactorValueTimeDto dto = new CorrectDeviceFactorValueTimeDto(value.getDeviceId(), value.getTime(), value.getFactorCode(), null, null, value.getCorrectValue());
        List<CorrectDeviceFactorValueTimeDto> list = Collections.singletonList(dto);
        // The TSDB write comes first, and 1 is returned once both calls return without throwing.
        repository.saveCorrectValue(list);
        realtimeSaveService.save(dto.getDeviceId(), list);
        return 1;
    }
}
