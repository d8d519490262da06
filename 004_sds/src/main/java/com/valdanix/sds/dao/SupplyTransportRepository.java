/*
 * Repository for SupplementaryTransmission entities with Long ids; every operation comes from
 * BaseRepository.
 */
package com.valdanix.sds.dao;

import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.util.jpa.BaseRepository;

public interface SupplyTransportRepository extends BaseRepository<SupplementaryTransmission, Long> {

}
