/*
 * Base for factor-data save services that push readings to realtime storage. refreshRealtime walks
 * each DeviceFactorsData and groups its readings by each reading's own device id. It converts them
 * to CorrectDeviceFactorValueTimeDto entries carrying both raw and corrected values, then makes
 * one realtimeSaveService.save call per device.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.service.IDeviceFactorDataSaveService;
import com.valdanix.sds.service.ISdsRealtimeSaveService;
import com.valdanix.sds.transformer.DeviceFactorDataToModelTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDeviceFactorDataSaveService implements IDeviceFactorDataSaveService {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    protected ISdsRealtimeSaveService realtimeSaveService;
    @Autowired
    protected DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;



    @Override
    public void refreshRealtime(List<DeviceFactorsData> deviceFactorsDataList){
    	// A null or empty batch, or a container with no readings, is a no-op.
    	if(CollectionUtils.isEmpty(deviceFactorsDataList)){
    		return;
    	}
    	for(DeviceFactorsData df:deviceFactorsDataList){
    		refreshRealtime(df);
    	}
    }

    private void refreshRealtime(DeviceFactorsData factorsData){
        List<DeviceFactorData> factorDataList = factorsData.getDeviceFactorDataList();
        if (CollectionUtils.isEmpty(factorDataList)) {
            return;
        }
        // Readings for devices A, B, A yield two save calls, A with two entries in input order and
        // B with one; the order of devices follows the HashMap, not the input.
        Map<String, List<DeviceFactorData>> map = groupByDevice(factorDataList, DeviceFactorData::getDeviceId);
        for (Map.Entry<String, List<DeviceFactorData>> entry : map.entrySet()) {
            List<CorrectDeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
            for (DeviceFactorData item : entry.getValue()) {
                dtoList.add(new CorrectDeviceFactorValueTimeDto(item.getDeviceId(), item.getAcquisitionDatetime(),
                		item.getDeviceFactorCode(), item.getDeviceFactorName(), item.getDeviceFactorValue(), item.getCorrectedFactorValue()));
            }
            realtimeSaveService.save(entry.getKey(), dtoList);
        }
    }

    private <T> Map<String, List<T>> groupByDevice(List<T> list, Function<T, String> deviceIdGetter) {
        Map<String, List<T>> map = Maps.newHashMap();
        for (T item : list) {
            String deviceId = deviceIdGetter.apply(item);
            // computeIfAbsent creates each device's list on first sight; readings with a null
            // device id share one group under the null key.
            List<T> colList = map.computeIfAbsent(deviceId, k -> new ArrayList<>());
            colList.add(item);
        }
        return map;
    }
}
