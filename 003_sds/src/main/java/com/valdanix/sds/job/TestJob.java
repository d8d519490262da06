/*
 * Builds one batch of sample device readings under a fixed device code, fills it with 102
 * generated entries, and passes the whole batch to the service in a single save call.
 */
package com.valdanix.sds.job;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.service.impl.DeviceFactorDataService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestJob{
    @Autowired
    private DeviceFactorDataService deviceFactorDataService;

    public void doJob(){
        DeviceFactorsData deviceFactorsData = new DeviceFactorsData();
        deviceFactorsData.setDeviceCode("123");
        // Runs for i = 0 to 101, giving 102 entries; appending i makes each type and code
        // distinct, e.g. i = 5 gives device code "2345".
        for (int i = 0; i < 102; i++){
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceType("车载"+i);
            deviceFactorData.setDeviceCode("234" + i);
            deviceFactorData.setDeviceFactorValue(345);
            // Read once per entry as epoch milliseconds, so entries in one batch can carry
            // slightly different times.
            deviceFactorData.setAcquisitionDatetime(new Date().getTime());
            deviceFactorsData.getDeviceFactorDataList().add(deviceFactorData);
        }
        deviceFactorDataService.saveDeviceFactorsData(deviceFactorsData);
    }

}
