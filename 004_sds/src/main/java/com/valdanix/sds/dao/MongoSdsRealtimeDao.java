package com.valdanix.sds.dao;

import com.valdanix.sds.model.SdsRealTimeData;
import com.valdanix.util.mongo.BaseMongoRepository;

/**
 * mongo sds 实时数据dao
 */
public interface MongoSdsRealtimeDao extends BaseMongoRepository<SdsRealTimeData,String> {

}
