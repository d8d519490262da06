/*
 * Turns corrected factor readings into one stored row per device, factor and timestamp, and writes
 * them to a MongoDB collection whose name the caller gives. The two getModelList overloads flatten
 * incoming DTOs into DeviceDataModel rows. Those rows are then written either as plain inserts or
 * as an unordered bulk upsert keyed on device id, factor code and create time. Both write paths
 * first call getAndEnsureIndex, which builds the two compound indexes only when the collection
 * does not yet exist. Subclasses supply the MongoTemplate through the constructor and choose the
 * collection name on each call.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.mongo.config.SdsMongoConfig;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.model.AliasDeviceFieldName;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.mongo.model.DeviceFieldName;

import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.CompoundIndexDefinition;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * mongo 存储，抽象实现类- 封装通用的 存储方法 、建表、创建索引
 * 每个表两个索引
 *
 */
public abstract class AbstractMongoFactorDataSaveRepository implements IMongoFactorDataSaveRepository {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Supplies the field names used for the index keys and for the upsert filter, so both refer to
     * the same stored fields.
     */
    protected DeviceFieldName fieldName = new AliasDeviceFieldName(true);
    protected MongoTemplate mongoTemplate;
    /**
     * This is field-injected, so it is set only after construction. save reads it on every call to
     * choose between insert and upsert.
     */
    @Autowired
    private SdsMongoConfig sdsMongoConfig;

    public AbstractMongoFactorDataSaveRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }


    /**
     * Copies the batch-level occur time, device id and time onto every item, so each factor
     * becomes its own row. The batch time becomes the row's create time, which is part of the
     * upsert key. Values are stored as strings through String.valueOf.
     */
    private List<DeviceDataModel> getModelList(CorrectDeviceFactorDatasDto dto) {
        Long occurTime = dto.getOccurTime();
        String deviceId = dto.getDeviceId();
        Long time = dto.getTime();
        List<DeviceDataModel> modelList = Lists.newArrayList();
        for (CorrectFactorValueDto item : dto.getDataList()) {
            DeviceDataModel model = new DeviceDataModel();
            model.setOccurTime(occurTime);
            model.setDeviceId(deviceId);
            model.setCreateDatetime(time);
            model.setFactorCode(item.getCode());
            model.setOriginalValue(String.valueOf(item.getValue()));
            model.setCorrectValue(String.valueOf(item.getCorrectValue()));
            modelList.add(model);
        }
        return modelList;
    }

    /**
     * Each item carries its own device id and time, so one call can cover several devices and
     * timestamps. Occur time is not set on these rows.
     */
    private List<DeviceDataModel> getModelList(List<CorrectDeviceFactorValueTimeDto> dtoList) {
        List<DeviceDataModel> modelList = Lists.newArrayList();
        for (CorrectDeviceFactorValueTimeDto item : dtoList) {
            DeviceDataModel model = new DeviceDataModel();
            model.setDeviceId(item.getDeviceId());
            model.setCreateDatetime(item.getTime());
            model.setFactorCode(item.getCode());
            model.setOriginalValue(String.valueOf(item.getValue()));
            model.setCorrectValue(String.valueOf(item.getCorrectValue()));
            modelList.add(model);
        }
        return modelList;
    }

    //插入一批因子
    protected void save(String colName, CorrectDeviceFactorDatasDto dto) {
        // An empty data list yields no rows and returns before the index check, so nothing touches
        // the database.
        List<DeviceDataModel> modelList = getModelList(dto);
        if (CollectionUtils.isEmpty(modelList)) return;
        // When the flag is true, rows go through insert, which adds them without looking for
        // existing rows. Otherwise upsertBulk updates the row that matches device, factor and
        // time, or creates it.
        if (sdsMongoConfig.isInsertReplaceUpsert()) {
            insert(colName, modelList);
        } else {
            upsertBulk(colName, modelList);
        }

    }

    // 批量 upsert 因子数据
    protected void update(String colName, List<DeviceDataModel> modelList) {
        // Rows are written exactly as given, with no conversion. A null or empty list returns
        // early.
        if (CollectionUtils.isEmpty(modelList)) return;
        upsertBulk(colName, modelList);
    }


    /**
     * Each item becomes its own row and is always upserted, whatever the insert flag says.
     */
    protected void saveCorrectValue(String colName, List<CorrectDeviceFactorValueTimeDto> list) {
        if (CollectionUtils.isEmpty(list)) return;
        List<DeviceDataModel> modelList = getModelList(list);
        if (CollectionUtils.isEmpty(modelList)) return;
        upsertBulk(colName, modelList);
    }

    /**
     * 判断是否 存在，不存在，创建表和索引
     *
     * @param colName collectionName
     */
    public void getAndEnsureIndex(String colName) {
        // Each write call costs one collectionExists round trip. When the collection already
        // exists no index work is done, so an index added to ensureIndex later reaches only new
        // collections.
        long time = System.currentTimeMillis();
        boolean collectionExists = mongoTemplate.collectionExists(colName);
        logger.debug("getAndEnsureIndex - collectionExists cost:{} colName:{}", System.currentTimeMillis() - time, colName);
        if (collectionExists) return;
        // Creating an index on a missing collection creates that collection. After this the
        // existence check returns true, and later calls skip index building.
        this.ensureIndex(colName);
    }

    /**
     * 创建表的索引
     *
     * @param colName collectionName
     */
    protected void ensureIndex(String colName) {
        // Builds two non-unique compound indexes: device plus create time, and device plus factor
        // plus create time. The second matches the three-field upsert filter and the match stage
        // of the statistics reads. Running it again with the same keys leaves the existing indexes
        // in place.
        long time = System.currentTimeMillis();
        Document deviceTimeObject = new Document();
        deviceTimeObject.put(fieldName.deviceId(), 1);
        deviceTimeObject.put(fieldName.createDatetime(), 1);
        CompoundIndexDefinition deviceTimeIndexDefine = new CompoundIndexDefinition(deviceTimeObject);
        deviceTimeIndexDefine.background();
        mongoTemplate.indexOps(colName).ensureIndex(deviceTimeIndexDefine);
        logger.info("ensureIndex - cost:{} colName:{} index:device_id_1_create_datetime_1", System.currentTimeMillis() - time, colName);

        time = System.currentTimeMillis();
        Document deviceFactorTimeObject = new Document();
        deviceFactorTimeObject.put(fieldName.deviceId(), 1);
        deviceFactorTimeObject.put(fieldName.factorCode(), 1);
        deviceFactorTimeObject.put(fieldName.createDatetime(), 1);
        CompoundIndexDefinition deviceFactorTimeIndexDefine = new CompoundIndexDefinition(deviceFactorTimeObject);
        deviceFactorTimeIndexDefine.background();
        mongoTemplate.indexOps(colName).ensureIndex(deviceFactorTimeIndexDefine);
        logger.info("ensureIndex - cost:{} colName:{} index:device_id_1_factor_code_1_create_datetime_1", System.currentTimeMillis() - time, colName);
    }

    /**
     * 批量 upsert
     *
     * @param colName    collectionName
     * @param modelList 要存储的 内容
     */
    private void upsertBulk(String colName, List<DeviceDataModel> modelList) {
        long beginTime = System.currentTimeMillis();
        // Runs before the bulk is built, so the first write to a new collection already has the
        // index that its upsert filter uses.
        this.getAndEnsureIndex(colName);

        // UNORDERED lets the server apply the upserts in any order and carry on past a failing
        // one; errors surface when execute runs. Two rows with the same key in one batch therefore
        // have no fixed winner.
        BulkOperations bulkOperations = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, DeviceDataModel.class, colName);
        for (DeviceDataModel model : modelList) {
            Query query = getUpsertQuery(model);
            Document document = new Document();
            // The converter builds the same document that an insert of the model would store, so
            // the upsert sets the fields a fresh insert would write.
            mongoTemplate.getConverter().write(model, document);
            Update update = new Update();
            //只更新转换后文档中的字段，跳过 _id 和以 $ 开头的键
            for (String key : document.keySet()) {
                // _id is skipped because the server rejects a change to _id on a matched document.
                // createTime of a model read back is left to the $setOnInsert below.
                if ("_id".equals(key) || "createTime".equals(key) || StringUtils.startsWithIgnoreCase(key, "$")) {
                    continue;
                }
                update.set(key, document.get(key));
            }
            // One timestamp is taken per row. On a new document, createTime and updateTime are
            // equal. On a match, only updateTime moves and the stored createTime is kept.
            long currentTime = System.currentTimeMillis();
            update.setOnInsert("createTime", currentTime);
            update.set("updateTime", currentTime);
            bulkOperations.upsert(query, update);
        }
        // Sends all queued upserts in a single call.
        bulkOperations.execute();
        logger.info("upsertBulk - cost:{} modelList:{} colName:{} ", System.currentTimeMillis() - beginTime, modelList.size(), colName);
    }

    /**
     * Matches on the three fields that form the upsert key, in the same order as the second index.
     */
    private Query getUpsertQuery(DeviceDataModel model) {
        return Query.query(Criteria.where(fieldName.deviceId()).is(model.getDeviceId()).and(fieldName.factorCode()).is(model.getFactorCode()).and(fieldName.createDatetime()).is(model.getCreateDatetime()));
    }


    /**
     * 插入数据
     *
     * @param colName   colName
     * @param modelList 要存储的 内容
     */
    private void insert(String colName, List<DeviceDataModel> modelList) {
        long beginTime = System.currentTimeMillis();
        this.getAndEnsureIndex(colName);
        for (DeviceDataModel model : modelList) {
            // The clock is read once per row, so rows in one batch can differ by a few
            // milliseconds. updateTime copies createTime, so a fresh row has both equal.
            model.setCreateTime(System.currentTimeMillis());
            model.setUpdateTime(model.getCreateTime());
        }
        // Writes the whole list in one batch into the named collection rather than the model's
        // default collection.
        mongoTemplate.insert(modelList, colName);
        logger.info("insert - cost:{} modelList:{} colName:{} ", System.currentTimeMillis() - beginTime, modelList.size(), colName);
    }
}
