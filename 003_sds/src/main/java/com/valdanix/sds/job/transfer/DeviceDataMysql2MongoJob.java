/*
 * Copies device factor records from the old repository into the new one, one range of pageSize at
 * a time. Progress is kept in the central cache map "sds.transfer", so a later call resumes where
 * the last one stopped. Each pass reads the saved startIndex, fetches the range, converts every
 * row with mysql2Mongo, saves the batch and then advances the index. An empty page writes
 * transferComplete and ends the loop.
 */
package com.valdanix.sds.job.transfer;

import com.google.common.collect.Lists;
import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.sharding.IDeviceFactorDataOldRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.model.sharding.DeviceDataModelOld;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DeviceDataMysql2MongoJob {
	@Autowired
	private IDeviceFactorDataOldRepository iDeviceFactorDataOldRepository;
	@Autowired
	private IDeviceFactorDataRepository deviceFactorDataRepository;
	@Autowired
	private ICentralCacheService centralCacheService;
	
    
    @PostConstruct
    public void init(){
    }
    
    /**
     * Width of each fetched range, and also the step added to the saved index after each batch.
     */
    private final static Long pageSize = 10000L;
    
    
	public void transfer() {
		System.out.println("开始处理....");
		while (true) {
			// A missing field means no progress has been stored yet, so the copy starts at 1; with
			// pageSize 10000 the first fetch passes 1 and 10001, and 10001 is then stored.
			Long startIndex = centralCacheService.getMapField("sds.transfer", "startIndex", Long.class);
			if(startIndex==null){
				startIndex = 1L;
			}
			
			List<DeviceDataModelOld> deviceDataModelOldList = iDeviceFactorDataOldRepository.getDeviceFactorData(startIndex, startIndex+pageSize);
			
			if(CollectionUtils.isEmpty(deviceDataModelOldList)){
				centralCacheService.putMapValue("sds.transfer", "transferComplete", "success");
				return;
			}
			
			List<DeviceDataModel> deviceDataModelList = Lists.newArrayList();
			for(DeviceDataModelOld deviceDataModelOld:deviceDataModelOldList){
				deviceDataModelList.add(mysql2Mongo(deviceDataModelOld));
			}
			
			// The batch is saved before the index advances, so a failed save leaves the old index
			// in the cache and the next call fetches the same range again.
			deviceFactorDataRepository.saveFactorData(deviceDataModelList);
			
			centralCacheService.putMapValue("sds.transfer", "startIndex", startIndex+pageSize);
		}
	}

	private DeviceDataModel mysql2Mongo(DeviceDataModelOld deviceDataModelOld){
		DeviceDataModel deviceDataModel = new DeviceDataModel();
		deviceDataModel.setDeviceId(deviceDataModelOld.getDeviceId());
		deviceDataModel.setFactorCode(deviceDataModelOld.getFactorCode());
		deviceDataModel.setCorrectValue(deviceDataModelOld.getCorrectValue());
		deviceDataModel.setOriginalValue(deviceDataModelOld.getOriginalValue());
		// createDatetime must be non-null, because getTime() is called on it to turn the Date into
		// epoch milliseconds.
		deviceDataModel.setCreateDatetime(deviceDataModelOld.getCreateDatetime().getTime());
		deviceDataModel.setDeviceType(deviceDataModelOld.getDeviceType());
		return deviceDataModel;
	}
	
	
}
