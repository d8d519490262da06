/*
 * Repository interface for SupplementaryTransmission records keyed by Long, with no queries of its
 * own.
 */
package com.valdanix.sds.dao.normal;

import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.util.jpa.BaseRepository;

public interface SupplyTransportRepository extends BaseRepository<SupplementaryTransmission, Long> {
}
