/*
 * Reads device factor correction records through the mySqlPersistenceUnit persistence unit, with
 * one JPQL query that filters records by their processed flag.
 */
package com.valdanix.sds.dao.normal;

import com.valdanix.common.dao.BaseRepository;
import com.valdanix.sds.model.normal.DeviceFactorDataCorrectModel;

import java.util.List;

import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@PersistenceUnits(@PersistenceUnit(unitName = ("mySqlPersistenceUnit")))
public interface IDeviceFactorDataCorrectRepository extends
		BaseRepository<DeviceFactorDataCorrectModel, Long>{

	// Binds isProcessed by name; a null argument matches no rows, since equality with null is
	// never true in JPQL.
	@Query(" select t from DeviceFactorDataCorrectModel t where  t.isProcessed=:isProcessed ")
	public List<DeviceFactorDataCorrectModel> findDeviceFactorDataCorrectProcessed(@Param(value = "isProcessed") Boolean isProcessed);
}
