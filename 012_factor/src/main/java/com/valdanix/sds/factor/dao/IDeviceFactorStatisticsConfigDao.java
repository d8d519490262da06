/*
 * Spring Data repository for per-device statistics configuration keyed by a String id; its queries
 * are derived from method names and filter by device id and, optionally, factor code.
 */
package com.valdanix.sds.factor.dao;

import com.valdanix.sds.factor.model.DeviceFactorStatisticsConfigModel;
import com.valdanix.util.jpa.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface IDeviceFactorStatisticsConfigDao extends BaseRepository<DeviceFactorStatisticsConfigModel, String> {
	
	public DeviceFactorStatisticsConfigModel findByDeviceIdAndFactorCode(String deviceId, String factorCode);
	
	public void deleteByDeviceIdAndFactorCode(String deviceId, String factorCode);
	
	public List<DeviceFactorStatisticsConfigModel> findByDeviceId(String deviceId);
}
