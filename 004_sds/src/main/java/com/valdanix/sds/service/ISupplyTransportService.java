/*
 * Contract for persisting SupplementaryTransmission records: save, update and delete a model, and
 * fetch one by status or the one getUnfinished returns.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.model.SupplementaryTransmission;

public interface ISupplyTransportService {
	
	public SupplementaryTransmission saveModel(SupplementaryTransmission model);
	
	public SupplementaryTransmission updateModel(SupplementaryTransmission model);

	public SupplementaryTransmission getByStatus(Integer status);
	
	public SupplementaryTransmission getUnfinished();
	
	public void deletedModel(SupplementaryTransmission model);

}
