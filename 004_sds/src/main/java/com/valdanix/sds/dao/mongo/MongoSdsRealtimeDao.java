/*
 * Fixes BaseMongoRepository to SdsRealTimeData and String, declaring no methods of its own.
 */
package com.valdanix.sds.dao.mongo;

import com.valdanix.sds.model.SdsRealTimeData;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface MongoSdsRealtimeDao extends BaseMongoRepository<SdsRealTimeData, String> {
}
