/*
 * Reads old device data records through the myCatPersistenceUnit persistence unit, selecting them
 * by id range for history migration.
 */
package com.valdanix.sds.dao.sharding;

import com.valdanix.common.dao.BaseRepository;
import com.valdanix.sds.model.sharding.DeviceDataModelOld;

import java.util.List;

import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 历史数据迁移
 * */
@PersistenceUnits(@PersistenceUnit(unitName = ("myCatPersistenceUnit")))
public interface IDeviceFactorDataOldRepository extends BaseRepository<DeviceDataModelOld, Long> {

	// The range is half-open, so batches 0–1000 then 1000–2000 read id 1000 only once; an endIndex
	// at or below startIndex yields an empty list.
	@Query(" from DeviceDataModelOld where id >= :startIndex and id < :endIndex ")
	List<DeviceDataModelOld> getDeviceFactorData(@Param("startIndex")Long startIndex, @Param("endIndex")Long endIndex);
}
