/*
 * Provides the protected MongoDB reads and writes that IDeviceFactorDataRepository implementations
 * can build on, over collections of device readings. Each document is keyed by device id, factor
 * code and creation time. Every method takes the collection name from its caller and resolves
 * stored key names through the shared fieldName mapper, so filters, groups and writes all address
 * the same keys. Reads are either Spring Data aggregation pipelines (latest values, sums, counts,
 * first and last values, paging by time) or plain queries. Writes through saveFactorData first
 * create three compound indexes on a collection that does not exist yet, then insert the batch and
 * publish a MongoFactorDataSavedEvent when a publisher has been injected.
 */
package com.valdanix.sds.dao.mongo.impl;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dto.FirstLastData;
import com.valdanix.sds.dto.ValueMap;
import com.valdanix.sds.listener.MongoFactorDataSavedEvent;
import com.valdanix.sds.model.mongo.AliasDeviceFieldName;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.model.mongo.DeviceFieldName;
import com.valdanix.sds.model.mongo.DeviceFields;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.DocumentCallbackHandler;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.index.CompoundIndexDefinition;
import org.springframework.data.mongodb.core.mapreduce.MapReduceOptions;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Every helper receives its collection name as a parameter, so one instance can serve any number
 * of collections. The ApplicationEventPublisherAware callback supplies the publisher that
 * saveFactorData uses after a batch insert.
 */
public abstract class AbstractMongoDataRepository implements IDeviceFactorDataRepository, ApplicationEventPublisherAware {
    /**
     * Set once by the constructor. Used for every read, write and index operation in this class.
     */
    protected MongoTemplate mongoTemplate;
    /**
     * Stays null until Spring calls setApplicationEventPublisher. saveFactorData checks for null
     * before publishing, so a repository built outside Spring still saves, only without events.
     */
    protected ApplicationEventPublisher eventPublisher;

    protected final static String CORRECT_VALUE_FIELD = "correctValue";

    /**
     * The template comes in through the constructor, so every subclass must supply one. The
     * publisher arrives separately, through the Aware callback.
     */
    public AbstractMongoDataRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Turns logical fields (device id, factor code, creation time, device type, correct value)
     * into stored key names. All criteria, group, project and sort keys go through it, with three
     * exceptions: dataOfRaw uses the DeviceFields aliases, listGteId and listLteId name id, and
     * findByObjectIdTime names _id.
     */
    protected DeviceFieldName fieldName = new AliasDeviceFieldName(true);

    /**
     * getClass() is evaluated on the concrete instance, so log lines carry the subclass name, not
     * this abstract class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Collection names recorded by getAndEnsureIndex. A copy-on-write set lets concurrent saves
     * add names without locking.
     */
    private CopyOnWriteArraySet<String> ensuredIndexedColNames = new CopyOnWriteArraySet<>();

    /**
     * 查询传感器数据的最后的一条记录
     *
     * @param deviceId
     * @param colName
     * @return
     */
    protected List<DeviceDataModel> getLastData(String deviceId, String colName) {
        long startTime = System.currentTimeMillis();
        // First pass: for each factor code of the device, take the greatest createDatetime, giving
        // one row per (deviceId, factorCode), newest first. For example, factor A at times 100 and
        // 200 and factor B at 150 yield the rows (A, 200) and (B, 150).
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceId)),
                Aggregation.group(fieldName.deviceId(), fieldName.factorCode()).max(fieldName.createDatetime()).as(fieldName.createDatetime()),
                Aggregation.project(fieldName.deviceId(), fieldName.factorCode(), fieldName.createDatetime()),
                Aggregation.sort(Sort.Direction.DESC, fieldName.createDatetime()));

        AggregationResults<BasicDBObject> dateAggregationResults = mongoTemplate.aggregate(aggregation,
                colName, BasicDBObject.class);
        List<DeviceDataModel> deviceDataModels = Lists.newArrayList();
        // Second pass: one more aggregation per row loads the full documents at that exact device,
        // factor and time. n factors therefore cost n+1 round trips. When several documents share
        // that newest key, all of them are returned.
        dateAggregationResults.forEach(row -> {
            MatchOperation matchOperationSecond = Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceId)
                    .and(fieldName.factorCode()).is(row.getString(fieldName.factorCode())).and(fieldName.createDatetime())
                    .is(row.getLong(fieldName.createDatetime())));
            Aggregation tempA = Aggregation.newAggregation(matchOperationSecond);
            AggregationResults<DeviceDataModel> dateAggregationResultsT = mongoTemplate.aggregate(tempA,
                    colName, DeviceDataModel.class);
            deviceDataModels.addAll(dateAggregationResultsT.getMappedResults());
        });
        logger.info("the Method[getLastData] is cost[{}] ", System.currentTimeMillis() - startTime);
        return deviceDataModels;
    }

    /**
     * mongoDB抽前求和
     *
     * @param stationId
     * @param pointId
     * @param startTime
     * @param endTime
     * @return
     */
    protected Double sumOfRaw(String stationId, String pointId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // Matches one device and one factor in the half-open window [startTime, endTime) and
        // projects only the corrected value. The summing happens in Java, where each value is
        // parsed with Double.parseDouble.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        // When no row matches, the result is 0 rather than null. maxOfRaw and minOfRaw return null
        // in that case.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return 0D;
        }
        double value = 0D;
        for (BasicDBObject basicDbObject : basicDbObjectList) {
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            // A row whose value is absent or empty is skipped. Any other non-numeric text makes
            // parseDouble throw NumberFormatException. For example, the values "1.5", "" and "2"
            // sum to 3.5.
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
            value += Double.parseDouble(stringValue);
        }
        logger.info("the Method[sumOfRaw] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return value;
    }


    protected long countOfRaw(String stationId, String pointId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // The group is keyed by device and factor, which the match already pins to one value each.
        // So at most one group comes back, and its total is the number of matched rows in
        // [startTime, endTime).
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.group(fieldName.deviceId(), fieldName.factorCode())
                        .count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        // getUniqueMappedResult returns null when nothing matched, and that case is returned as 0.
        BasicDBObject basicDbObject = aggregationResults.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        logger.info("the Method[sumOfRaw] is cost[{}] ", System.currentTimeMillis() - beginTime);
        // The default of 0 covers a result document that lacks the total key.
        return basicDbObject.getLong("total", 0);
    }


    /**
     * mongoDB抽前求最大
     *
     * @param stationId
     * @param pointId
     * @param startTime
     * @param endTime
     * @return
     */
    protected Double maxOfRaw(String stationId, String pointId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // The three key names are resolved once and reused in the match below.
        String deviceIdField = fieldName.deviceId();
        String factorCodeField = fieldName.factorCode();
        String createDatetimeField = fieldName.createDatetime();
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(deviceIdField).is(stationId)
                        .and(factorCodeField).is(pointId)
                        .and(createDatetimeField).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.correctValue())
        );


        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        // No matching rows returns null. Rows whose values are all empty also end with null,
        // because no value ever seeds the result.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        // Empty values are skipped in every row, and the first numeric correctValue seeds the
        // result. For "3", "" and "7" the result is 7.
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
            // A non-empty value that is not numeric makes parseDouble throw NumberFormatException
            // and aborts the whole call.
            if (value == null || value < Double.parseDouble(stringValue)) {
                value = Double.parseDouble(stringValue);
            }
        }
        logger.info("the Method[maxOfRaw] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return value;
    }

    /**
     * mongoDB抽前求最小
     *
     * @param stationId
     * @param pointId
     * @param startTime
     * @param endTime
     * @return
     */
    protected Double minOfRaw(String stationId, String pointId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();

        // Uses the same filter and projection as maxOfRaw: one device, one factor, the window
        // [startTime, endTime).
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.correctValue())
        );


        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        // Returns null both when no row matches and when every matched value is empty.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        // Same seeding rule as maxOfRaw: the first numeric row seeds the result.
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
            // The candidate is replaced only by a strictly smaller value. For "5", "2", "2" the
            // result is 2.0.
            if (value == null || value > Double.parseDouble(stringValue)) {
                value = Double.parseDouble(stringValue);
            }
        }
        logger.info("the Method[minOfRaw] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return value;
    }

    /**
     * mongoDB抽前求最小
     *
     * @param stationId
     * @param pointId
     * @param startTime
     * @param endTime
     * @return
     */
    protected Double minOfDay(String stationId, String pointId, String colName,
                              long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();

        // The window is whatever [startTime, endTime) the caller passes; nothing here limits it to
        // one day. The pipeline and the loop compute the same result as minOfRaw.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.correctValue())
        );


        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        // An empty result gives null, not 0, so callers must check for null before unboxing.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
            // Only non-empty values take part. For "8", "", "3" the minimum is 3.0.
            if (value == null || value > Double.parseDouble(stringValue)) {
                value = Double.parseDouble(stringValue);
            }
        }
        logger.info("the Method[minOfDay] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return value;
    }

    /**
     * mongoDB抽前求最大
     *
     * @param stationId
     * @param pointId
     * @param startTime
     * @param endTime
     * @return
     */
    protected Double maxOfDay(String stationId, String pointId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();

        // Uses the same filter and projection as maxOfRaw, over the caller's [startTime, endTime).
        // The result equals what maxOfRaw returns for the same arguments.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.correctValue())
        );


        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        // Returns null when the window has no rows for this device and factor.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
            // The candidate is replaced only by a strictly greater value. For "4", "9", "" the
            // maximum is 9.0.
            if (value == null || value < Double.parseDouble(stringValue)) {
                value = Double.parseDouble(stringValue);
            }
        }
        logger.info("the Method[maxOfDay] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return value;
    }

    protected long countOfRawByCollection(String stationId, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // Counts every factor of the device in the window, because the group key is deviceId alone
        // and the match pins one device. For example, 3 factors each reporting 10 times give a
        // total of 30.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.group(fieldName.deviceId())
                        .count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        BasicDBObject basicDbObject = aggregationResults.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        logger.info("the Method[countOfRawByCollection] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return basicDbObject.getLong("total", 0);
    }

    protected List<Long> queryHistoryTime(List<String> stationIds, List<String> pointIds, String colName, long startTime, long endTime, Integer skip, Integer pageSize, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // Grouping by (deviceId, createDatetime) merges the factor rows recorded at one instant
        // into one timestamp per device, so skip and limit count time points, not documents.
        // Long.valueOf(skip) and limit(pageSize) unbox their Integer arguments, so a null skip or
        // pageSize throws NullPointerException.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).in(stationIds)
                        .and(fieldName.factorCode()).in(pointIds)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.group(fieldName.deviceId(), fieldName.createDatetime()),
                Aggregation.project(fieldName.deviceId(), fieldName.createDatetime()),
                Aggregation.sort(direction, fieldName.createDatetime()),
                Aggregation.skip(Long.valueOf(skip)),
                Aggregation.limit(pageSize)
        );
        // The project stage lifts the grouped keys out of _id, which lets getLong read
        // createDatetime directly from each row.
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObjectList = aggregationResults.getMappedResults();
        List<Long> timeList = Lists.newArrayList();
        // With several stations, a time shared by two stations appears twice in the list, once for
        // each device.
        for (BasicDBObject basicDbObject : basicDbObjectList) {
            timeList.add(basicDbObject.getLong(fieldName.createDatetime()));
        }
        logger.info("the Method[queryHistoryTime] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return timeList;
    }

    protected Long countHistoryTime(List<String> stationIds, List<String> pointIds, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // Builds the same (deviceId, createDatetime) groups that queryHistoryTime pages through,
        // but with no skip or limit, so the result is the total number of time points for that
        // paging.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).in(stationIds)
                        .and(fieldName.factorCode()).in(pointIds)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.group(fieldName.deviceId(), fieldName.createDatetime()).count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("the Method[countHistoryTime] is cost[{}] ", System.currentTimeMillis() - beginTime);
        // The count is the size of the raw results list, which holds one entry per group. The
        // total field of each group is never read.
        return Long.valueOf(((List) aggregationResults.getRawResults().get("results")).size());
    }

    protected List<DeviceDataModel> queryHistory(List<String> stationIds, List<String> pointIds,
                                                 String colName, List<Long> createDatetime, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // Loads the documents whose createDatetime equals any of the given times, for any listed
        // station and factor. There is no paging, and the results are sorted by time. An empty
        // time list matches nothing, because $in with no values matches no document.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).in(stationIds)
                .and(fieldName.factorCode()).in(pointIds)
                .and(fieldName.createDatetime()).in(createDatetime));
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[queryHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }


    protected List<DeviceDataModel> queryHistory(String stationIds, List<String> pointIds,
                                                 String colName, List<Long> createDatetime, int skip, int pageSize, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // One station, exact times, and paging applied to the documents themselves.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(stationIds)
                .and(fieldName.factorCode()).in(pointIds)
                .and(fieldName.createDatetime()).in(createDatetime));
        // skip and limit count documents, not time points. A time with several factors can
        // therefore be split across two pages.
        query.skip(skip).limit(pageSize);
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[queryHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected Long countHistory(String stationIds, List<String> pointIds, String colName, List<Long> createDatetime) {
        long beginTime = System.currentTimeMillis();
        // Uses the same filter as the paged queryHistory overload that takes a time list, so the
        // result is the document total that its skip and pageSize page through.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(stationIds)
                .and(fieldName.factorCode()).in(pointIds)
                .and(fieldName.createDatetime()).in(createDatetime));
        long count = mongoTemplate.count(query, DeviceDataModel.class, colName);
        logger.info("the Method[countHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return count;
    }

    protected List<DeviceDataModel> queryHistory(String stationIds, List<String> pointIds,
                                                 String colName, long startTime, long endTime, int skip, int pageSize, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // One station, a half-open time range instead of exact times, and paging by document.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(stationIds)
                .and(fieldName.factorCode()).in(pointIds)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));
        query.skip(skip).limit(pageSize);
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[queryHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected Long countHistory(String stationIds, List<String> pointIds, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // The project stage does not change the count. The group with no key collapses every
        // matched document into a single row whose total is the document count.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationIds)
                        .and(fieldName.factorCode()).in(pointIds)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.project(fieldName.deviceId(), fieldName.createDatetime()),
                Aggregation.group().count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        // A null result means nothing matched, and it becomes 0.
        BasicDBObject basicDbObject = aggregationResults.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        logger.info("the Method[countHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return basicDbObject.getLong("total", 0);
    }

    protected Long countHistoryByGroup(String stationIds, List<String> pointIds, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // Groups by createDatetime, so the result is the number of distinct timestamps, not the
        // number of documents. For example, factors A and B both at times 100 and 200 give 2 here,
        // while countHistory gives 4.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationIds)
                        .and(fieldName.factorCode()).in(pointIds)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.group(fieldName.createDatetime()).count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        // Every group is loaded, and only the number of groups is kept.
        List list = aggregationResults.getMappedResults();
        int count = list.size();
        logger.info("the Method[countHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return Long.valueOf(count);
    }

    protected Long countHistoryNew(String deviceIds, List<String> pointIds, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // A $count stage yields a single document holding total, or no document when nothing
        // matched. The figure equals countHistory over the same range, reached with a shorter
        // pipeline.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceIds)
                        .and(fieldName.factorCode()).in(pointIds)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                Aggregation.count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        BasicDBObject basicDbObject = aggregationResults.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        logger.info("the Method[countHistoryNew] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return basicDbObject.getLong("total", 0);
    }


    protected void saveFactorData(List<DeviceDataModel> deviceDataModelList, String colName) {
        long beginTime = System.currentTimeMillis();
        // This call must come before the insert. The insert creates the collection, and after that
        // getAndEnsureIndex would see it as existing and skip the indexes.
        getAndEnsureIndex(colName);
        mongoTemplate.insert(deviceDataModelList, colName);
        // The event is skipped when no publisher was injected or the list is empty, so listeners
        // only ever receive non-empty batches.
        if (eventPublisher != null && !deviceDataModelList.isEmpty()) {
            eventPublisher.publishEvent(new MongoFactorDataSavedEvent(deviceDataModelList, colName));
        }
        logger.info("the Method[saveFactorData] is cost[{}] ", System.currentTimeMillis() - beginTime);
    }

    protected void getAndEnsureIndex(String colName) {
        // 检查
        boolean collectionExists = mongoTemplate.collectionExists(colName);
        // An existing collection gets no index calls at all. Only a collection that does not exist
        // yet goes through ensureIndex. In both cases the name is recorded in
        // ensuredIndexedColNames.
        if (collectionExists) {
            ensuredIndexedColNames.add(colName);
            return;
        }
        ensureIndex(colName);
        ensuredIndexedColNames.add(colName);
    }

    protected void ensureIndex(String colName) {
        // Builds three ascending indexes. (deviceId, createDatetime) serves per-device time
        // ranges, (deviceId, factorCode, createDatetime) serves per-factor queries, and
        // createDatetime alone serves time-only scans such as listOfData and countOfData.
        Document deviceTimeObject = new Document();
        deviceTimeObject.put(fieldName.deviceId(), 1);
        deviceTimeObject.put(fieldName.createDatetime(), 1);
        CompoundIndexDefinition deviceTimeIndexDefine = new CompoundIndexDefinition(deviceTimeObject);
        // background() asks the server to build the index without blocking the collection. The
        // fixed name makes a repeat call with the same keys match the existing index.
        deviceTimeIndexDefine.background();
        deviceTimeIndexDefine.named("idx_device_time");
        // indexOps(colName) targets the named collection. Creating an index on a collection that
        // does not exist also creates the collection.
        mongoTemplate.indexOps(colName).ensureIndex(deviceTimeIndexDefine);
        logger.info("ensureIndex deviceId and time collection:{} index name:{} ", colName, "idx_device_time");
        Document deviceFactorTimeObject = new Document();
        deviceFactorTimeObject.put(fieldName.deviceId(), 1);
        deviceFactorTimeObject.put(fieldName.factorCode(), 1);
        deviceFactorTimeObject.put(fieldName.createDatetime(), 1);
        CompoundIndexDefinition deviceFactorTimeIndexDefine = new CompoundIndexDefinition(deviceFactorTimeObject);
        deviceFactorTimeIndexDefine.background();
        deviceFactorTimeIndexDefine.named("idx_device_factor_time");
        mongoTemplate.indexOps(colName).ensureIndex(deviceFactorTimeIndexDefine);
        logger.info("ensureIndex deviceId and time collection:{} index name:{}", colName, "idx_device_factor_time");
        Document timeObject = new Document();
        // A single-key index, although it is built through CompoundIndexDefinition like the other
        // two.
        timeObject.put(fieldName.createDatetime(), 1);
        CompoundIndexDefinition timeIndexDefine = new CompoundIndexDefinition(timeObject);
        timeIndexDefine.background();
        timeIndexDefine.named("idx_time");
        mongoTemplate.indexOps(colName).ensureIndex(timeIndexDefine);
        logger.info("ensureIndex deviceId and time collection:{} index name:{}", colName, "idx_time");
    }

    protected List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, String colName, long startTime,
                                                             long endTime, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // Returns all factors of one device in [startTime, endTime), unpaged, ordered by time in
        // the given direction.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[getHistoryDataByDeviceId] is cost[{}] ",
                System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected List<DeviceDataModel> getDeviceFactorData(String deviceCode, List<String> factorCodeList,
                                                        String colName, long beginTime, long endTime) {
        long startTime = System.currentTimeMillis();

        // No sort is applied, so the documents come back in the order the server returns them.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceCode)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).gte(beginTime).lt(endTime));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[getDeviceFactorData] is cost[{}] ", System.currentTimeMillis() - startTime);
        return deviceDataModels;
    }

    protected List<DeviceDataModel> getDeviceFactorData(List<String> deviceCodes, List<String> factorCodeList,
                                                        String colName, long beginTime, long endTime) {
        long startTime = System.currentTimeMillis();
        // Like the single-device overload, but any of the listed devices matches. It is also
        // unsorted and unpaged.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).in(deviceCodes)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).gte(beginTime).lt(endTime));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[getDeviceFactorData] is cost[{}] ", System.currentTimeMillis() - startTime);
        return deviceDataModels;
    }


    protected MapReduceResults<ValueMap> dataOfRaw(String stationId, List<String> pointIds, String colName, long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // The map step emits one value per document, keyed by (device, factor), with max, min and
        // sum all set to the parsed value and len set to 1. parseFloat gives NaN for text it
        // cannot parse, and a single NaN makes that key's sumValue NaN.
        String mapFunction = String.format("function(){\n" +
                        "     var correct_value = parseFloat(this.%s); \n" +
                        "     emit({device_id:this.%s,factor_code:this.%s},{maxValue:correct_value,minValue:correct_value,sumValue:correct_value,len:1});\n" +
                        "   }",
                DeviceFields.CORRECT_VALUE.alias(),
                DeviceFields.DEVICE_ID.alias(),
                DeviceFields.FACTOR_CODE.alias());
        // reduce merges partial results and may be called again on its own output, so it returns
        // the same shape it receives and adds up len instead of counting values. For example, {max
        // 5, min 2, sum 7, len 2} and {max 9, min 9, sum 9, len 1} merge into {max 9, min 2, sum
        // 16, len 3}. A key with one document skips reduce, and finalize receives the map value as
        // it is.
        String reduceFunction = "function(key,values){\n" +
                "     var v = {maxValue:-99999999999,minValue:99999999999,sumValue:0,len:0};\n" +
                "     for(var index=0;index < values.length;index++){\n" +
                "       var jsonValues = values[index];\n" +
                "       v.sumValue = jsonValues.sumValue + v.sumValue;\n" +
                "       if(v.minValue > jsonValues.minValue) {v.minValue = jsonValues.minValue;}\n" +
                "       if(v.maxValue < jsonValues.maxValue) {v.maxValue = jsonValues.maxValue;}\n" +
                "       v.len = v.len + jsonValues.len;\n" +
                "     }\n" +
                "     return v;\n" +
                "  }";
        // The filter keys come from the DeviceFields aliases, not from fieldName, so both must
        // name the same stored keys. Output is returned inline, so each run gets only its own
        // results. finalize renames len to count and copies factor_code from the
        // key.
        MapReduceResults<ValueMap> reduceResults = mongoTemplate.mapReduce(Query.query(Criteria.where(DeviceFields.DEVICE_ID.alias()).is(stationId)
                        .and(DeviceFields.FACTOR_CODE.alias()).in(pointIds)
                        .and(DeviceFields.CREATE_DATETIME.alias()).gte(startTime).lt(endTime)),
                colName,
                mapFunction, reduceFunction,
                new MapReduceOptions().finalizeFunction(
                        "function (key, reducedValue) {" +
                                "var val = {};" +
                                "val.factorCode=key.factor_code;" +
                                "val.maxValue=reducedValue.maxValue;" +
                                "val.minValue=reducedValue.minValue;" +
                                "val.sumValue=reducedValue.sumValue;" +
                                "val.count=reducedValue.len;" +
                                "return val;}").outputTypeInline(), ValueMap.class);

        // The inline results hold one ValueMap per (device, factor) key, carrying factorCode,
        // maxValue, minValue, sumValue and count.
        logger.info("the Method[dataOfRaw] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return reduceResults;
    }

    protected List<FirstLastData> getStatisticsDeviceFactorDifData(String deviceId, String deviceType,
                                                                   List<String> deviceFactorList, String colName, long startDatetime, long
                                                                           endDatetime, int statisticsType) {
        long beginTime = System.currentTimeMillis();
        // $first and $last take the oldest and newest values, because a sort by createDatetime
        // comes first. correctValue is parsed with parseDouble, so a non-numeric value
        // throws NumberFormatException.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceId)
                        .and(fieldName.factorCode()).in(deviceFactorList)
                        .and(fieldName.deviceType()).is(deviceType)
                        .and(fieldName.createDatetime()).gte(startDatetime).lt(endDatetime)),
                Aggregation.sort(Sort.Direction.ASC, fieldName.createDatetime()),
                Aggregation.group(fieldName.deviceId(), fieldName.deviceType(), fieldName.factorCode())
                        .first(fieldName.correctValue()).as("firstCorrectValue")
                        .last(fieldName.correctValue()).as("lastCorrectValue"),
                Aggregation.project(fieldName.deviceId(), fieldName.deviceType(), fieldName.factorCode(),
                        "firstCorrectValue", "lastCorrectValue")
        );

        // One row comes back per (device, type, factor). The project stage brings the group keys
        // out of _id so that getString can read them.
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObject = aggregationResults.getMappedResults();
        List<FirstLastData> deviceFactorDataList = Lists.newArrayList();
        // Each row becomes a FirstLastData holding device, factor and the two parsed values. A
        // null first or last value makes parseDouble throw NullPointerException.
        basicDbObject.forEach(row -> {
            FirstLastData data = new FirstLastData();
            data.setDeviceId(row.getString(fieldName.deviceId()));
            data.setFactorCode(row.getString(fieldName.factorCode()));
            data.setFirstValue(Double.parseDouble(row.getString("firstCorrectValue")));
            data.setLastValue(Double.parseDouble(row.getString("lastCorrectValue")));
            deviceFactorDataList.add(data);
        });

        logger.info("the Method[getStatisticsDeviceFactorDifData] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceFactorDataList;
    }

    protected List<DeviceFactorData> getFactorLatestStatData(String stationId, String pointId,
                                                             String colName, int limit) {
        long beginTime = System.currentTimeMillis();
        // Rows are ranked by createDatetime descending, and at most `limit` rows are kept. The
        // factor code comes from the argument, since the match pins it.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(stationId)
                        .and(fieldName.factorCode()).is(pointId)),
                Aggregation.project(
                        fieldName.deviceId(),
                        fieldName.deviceType(),
                        fieldName.createDatetime(),
                        fieldName.correctValue()),
                Aggregation.sort(Sort.Direction.DESC, fieldName.createDatetime()),
                Aggregation.limit(limit)
        );

        // The sort follows the project, which is why createDatetime is kept in the projection.
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<BasicDBObject> basicDbObject = aggregationResults.getMappedResults();
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
        // Rows are mapped in sorted order, newest first. A row without correctValue makes
        // parseDouble throw, which ends the whole call.
        basicDbObject.forEach(row -> {
            if (row != null) {
                DeviceFactorData deviceFactorData = new DeviceFactorData();
                deviceFactorData.setDeviceId(row.getString(fieldName.deviceId()));
                deviceFactorData.setDeviceType(row.getString(fieldName.deviceType()));
                deviceFactorData.setDeviceFactorCode(pointId);
                deviceFactorData.setAcquisitionDatetime(row.getLong(fieldName.createDatetime()));
                deviceFactorData.setDeviceFactorValue(Double.parseDouble(row.getString(fieldName.correctValue())));
                deviceFactorDataList.add(deviceFactorData);
            }
        });

        logger.info("the Method[getFactorLatestStatData] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceFactorDataList;
    }


    protected List<DeviceDataModel> queryHistory(String stationIds, List<String> pointIds,
                                                 String colName, List<Long> createDatetime, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // One station and exact times, unpaged, sorted by time. It returns every document at those
        // times for the listed factors.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(stationIds)
                .and(fieldName.factorCode()).in(pointIds)
                .and(fieldName.createDatetime()).in(createDatetime));
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[queryHistory] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> deviceCodes, String colName) {

        long beginTime = System.currentTimeMillis();

        // Works in the same two passes as getLastData, restricted to the listed factors and to
        // documents at or before time. The three consecutive match stages act as one AND. For
        // example, with time 150 and factor A at 100 and 200, the row chosen is A at 100.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceId)),
                Aggregation.match(Criteria.where(fieldName.createDatetime()).lte(time)),
                Aggregation.match(Criteria.where(fieldName.factorCode()).in(deviceCodes)),
                Aggregation.group(fieldName.deviceId(), fieldName.factorCode()).max(fieldName.createDatetime()).as(fieldName.createDatetime()),
                Aggregation.project(fieldName.deviceId(), fieldName.factorCode(), fieldName.createDatetime()),
                Aggregation.sort(Sort.Direction.DESC, fieldName.createDatetime()));

        AggregationResults<BasicDBObject> dateAggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        List<DeviceDataModel> deviceDataModels = Lists.newArrayList();
        // Each row costs one more aggregation to load the full documents at its exact device,
        // factor and newest time.
        dateAggregationResults.forEach(row -> {
            MatchOperation matchOperationSecond = Aggregation.match(Criteria.where(fieldName.deviceId()).is(deviceId)
                    .and(fieldName.factorCode()).is(row.getString(fieldName.factorCode())).and(fieldName.createDatetime())
                    .is(row.getLong(fieldName.createDatetime())));
            Aggregation tempA = Aggregation.newAggregation(matchOperationSecond);
            AggregationResults<DeviceDataModel> dateAggregationResultsT = mongoTemplate.aggregate(tempA, colName, DeviceDataModel.class);
            deviceDataModels.addAll(dateAggregationResultsT.getMappedResults());
        });
        logger.info("the Method[findLatestByTime] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }



    protected void saveIfAbsent(DeviceDataModel dataModel, String colName) {
        long beginTime = System.currentTimeMillis();
        // Duplicates are detected by (deviceId, factorCode, createDatetime). If any document
        // already has that key, nothing is written and the existing document stays unchanged.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(dataModel.getDeviceId())
                .and(fieldName.factorCode()).is(dataModel.getFactorCode())
                .and(fieldName.createDatetime()).is(dataModel.getCreateDatetime()));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        // A null or empty find result both lead to the single insert.
        if (modelList == null || modelList.size() == 0) {
            mongoTemplate.insert(dataModel, colName);
        }
        logger.info("the Method[saveIfAbsent] is cost[{}] ", System.currentTimeMillis() - beginTime);
    }


    protected void upsert(DeviceDataModel dataModel, String colName) {
        long beginTime = System.currentTimeMillis();
        // Uses the same key as saveIfAbsent, but an existing document is overwritten field by
        // field instead of being skipped.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(dataModel.getDeviceId())
                .and(fieldName.factorCode()).is(dataModel.getFactorCode())
                .and(fieldName.createDatetime()).is(dataModel.getCreateDatetime()));
        Document dbDoc = new Document();
        // The converter writes the model in stored form, using the same key mapping that reads
        // rely on.
        mongoTemplate.getConverter().write(dataModel, dbDoc);
        // Every written key becomes a $set except _id, so the update never tries to change the
        // matched document's id. When no document matches, the upsert inserts one built from the
        // query keys and the $set values.
        Update update = Update.fromDocument(dbDoc, "_id");
        mongoTemplate.upsert(query, update, DeviceDataModel.class, colName);
        logger.info("the Method[upsert] is cost[{}] ", System.currentTimeMillis() - beginTime);
    }

    protected void upsertBulk(List<DeviceDataModel> dataModels, String colName) {
        long beginTime = System.currentTimeMillis();
        // UNORDERED lets the server apply the upserts in any order and carry on past a failing
        // one. Nothing is sent until execute.
        BulkOperations bulkOperations = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, DeviceDataModel.class, colName);
        for (DeviceDataModel dataModel : dataModels) {
            Query query = Query.query(Criteria.where(fieldName.deviceId()).is(dataModel.getDeviceId())
                    .and(fieldName.factorCode()).is(dataModel.getFactorCode())
                    .and(fieldName.createDatetime()).is(dataModel.getCreateDatetime()));

            Document dbDoc = new Document();
            mongoTemplate.getConverter().write(dataModel, dbDoc);
            Update update = new Update();
            // The $set is built by hand. _id is skipped so an existing id is never rewritten, and
            // any key starting with $ is skipped so no operator key ends up inside the update.
            for (String key : dbDoc.keySet()) {
                if ("_id".equals(key) || StringUtils.startsWithIgnoreCase(key, "$")) {
                    continue;
                }
                update.set(key, dbDoc.get(key));
            }
            bulkOperations.upsert(query, update);
        }
        bulkOperations.execute();
        logger.info("the Method[upsertBulk] is cost[{}] ", System.currentTimeMillis() - beginTime);
    }


    protected Long countDataByValue(String stationId, String colName, List<String> values,
                                    Long startTime, Long endTime) {
        long beginTime = System.currentTimeMillis();
        // The first parameter is matched against the factor-code key, not the device id. When
        // values is null or empty, no value filter is added and every row in the window counts.
        // Otherwise only rows whose correctValue equals one of the strings are counted.
        Criteria criteria = Criteria.where(fieldName.factorCode()).is(stationId)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime);
        if (values != null && values.size() > 0) {
            // and() adds to the same Criteria chain, so its return value can be ignored.
            criteria.and(fieldName.correctValue()).in(values);
        }
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria),
                Aggregation.count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        BasicDBObject basicDbObject = aggregationResults.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        logger.info("the Method[countDataByValue] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return basicDbObject.getLong("total", 0);
    }

    protected List<DeviceDataModel> listDataByValue(String factorCode, String colName, List<String> values,
                                                    Long startTime, Long endTime, int skip, int limit) {
        long beginTime = System.currentTimeMillis();
        // Same selection as countDataByValue, read by time ascending.
        Criteria criteria = Criteria.where(fieldName.factorCode()).is(factorCode)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime);
        if (values != null && values.size() > 0) {
            criteria.and(fieldName.correctValue()).in(values);
        }
        Query query = Query.query(criteria);
        // skip and limit count documents in ascending time order, matching the total from
        // countDataByValue for the same arguments.
        query.skip(skip).limit(limit);
        query.with(Sort.by(new Sort.Order(Sort.Direction.ASC, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[listDataByValue] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected List<DeviceDataModel> listOfData(String colName, Long startTime, long endTime, int skip, int limit) {
        long beginTime = System.currentTimeMillis();
        // Pages through every document in [startTime, endTime) in time order. The single-key
        // createDatetime index from ensureIndex covers both this filter and the sort.
        Query query = Query.query(Criteria.where(fieldName.createDatetime()).gte(startTime).lt(endTime));
        query.skip(skip).limit(limit);
        query.with(Sort.by(new Sort.Order(Sort.Direction.ASC, fieldName.createDatetime())));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[listOfData] is cost[{}] ",
                System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected long countOfData(String colName, Long startTime, long endTime) {
        long beginTime = System.currentTimeMillis();
        // Uses the same filter as listOfData, so the result is the total that its skip and limit
        // page through.
        Query query = Query.query(Criteria.where(fieldName.createDatetime()).gte(startTime).lt(endTime));

        long count = mongoTemplate.count(query, DeviceDataModel.class, colName);
        logger.info("the Method[countOfData] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return count;
    }

    protected List<DeviceDataModel> listGteId(String id, String colName, int limit, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // new ObjectId(id) throws IllegalArgumentException when id is not a valid 24-character hex
        // string. The first page of size limit is taken in the given direction. Because gte
        // includes id, a follow-up call made with the last id returned gets that document again.
        Query query = Query.query(Criteria.where("id").gte(new ObjectId(id)));
        query.with(PageRequest.of(0, limit, Sort.by(direction, "id")));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[listGTEId] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected List<DeviceDataModel> listLteId(String id, String colName, int limit, Sort.Direction direction) {
        long beginTime = System.currentTimeMillis();
        // The mirror of listGteId: documents with id up to and including the given one, at most
        // limit of them, in the given direction.
        Query query = Query.query(Criteria.where("id").lte(new ObjectId(id)));
        query.with(PageRequest.of(0, limit, Sort.by(direction, "id")));
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[listLTEId] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }

    protected Double digitalProcessing(Double value, int scale, int roundingMode) {
        // null and NaN both give null. An infinite value would make BigDecimal.valueOf throw
        // NumberFormatException.
        if (value == null || value.isNaN()) {
            return null;
        }
        // valueOf works from the double's shortest decimal string, so 2.675 at scale 2 with
        // ROUND_HALF_UP becomes 2.68. setScale throws ArithmeticException when ROUND_UNNECESSARY
        // would need rounding, and IllegalArgumentException for an unknown mode.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }

    protected void findByObjectIdTime(String colName, long startMillis, long endMillis, DocumentCallbackHandler dch) {
        long beginTime = System.currentTimeMillis();
        // An ObjectId built from a Date carries that time in whole seconds in its leading bytes.
        // The range therefore selects documents by when their _id was generated, not by
        // createDatetime. Inside the boundary seconds, whether a document falls in the range
        // depends on the remaining bytes of the id.
        ObjectId start = new ObjectId(new Date(startMillis));
        ObjectId end = new ObjectId(new Date(endMillis));

        logger.info("Object time: {}({}) -> {}({})", dateFormat(startMillis), start, dateFormat(endMillis), end);

        // Sorting by _id ascending hands documents to the handler roughly in creation order.
        Query query = Query.query(Criteria.where("_id").gte(start).lt(end))
                .with(Sort.by(Sort.Direction.ASC, "_id"));
        // executeQuery passes each matching Document to the handler one at a time, without
        // building a list.
        mongoTemplate.executeQuery(query, colName, dch);
        logger.info("the Method[findByObjectIdTime] is cost[{}] ",
                System.currentTimeMillis() - beginTime);

        logger.info("End of finding, object time: {}({}) -> {}({})",
                startMillis, dateFormat(startMillis), endMillis, dateFormat(endMillis));
    }


    protected void saveFilteredFactorData(DeviceDataModel model, String colName) {
        // save inserts when the model has no id and replaces the document with the same id
        // otherwise. No index check and no event happen here.
        mongoTemplate.save(model, colName);
    }


    /**
     * 查询指定时间点数据
     *
     * @return
     */

    protected List<DeviceDataModel> findByTime(String deviceId, String factorCode, String colName, long time) {
        long beginTime = System.currentTimeMillis();
        // An exact match on the (device, factor, time) key that saveIfAbsent and upsert use. The
        // result is usually zero or one document, but saveFactorData inserts without checking, so
        // more than one is possible.
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.factorCode()).is(factorCode)
                .and(fieldName.createDatetime()).is(time)
        );
        List<DeviceDataModel> deviceDataModels = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("the Method[findByTime] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceDataModels;
    }


    protected static String dateFormat(long millis) {
        // Pattern yyyy-MM-dd'T'HH:mm:ss in the JVM default time zone, with no milliseconds and no
        // offset.
        return DateFormatUtils.ISO_DATETIME_FORMAT.format(millis);
    }


    /**
     * 数据格式转换
     *
     * @param deviceDataModelList
     * @return
     */
    protected List<DeviceFactorData> modal2Dto(List<DeviceDataModel> deviceDataModelList, boolean isRaw) {
        long beginTime = System.currentTimeMillis();
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
        // isRaw selects originalValue instead of correctValue. acquisitionDatetime and createDate
        // both come from the same createDatetime: one as epoch milliseconds, the other as a Date.
        deviceDataModelList.forEach(model -> {
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(model.getDeviceId());
            deviceFactorData.setDeviceType(model.getDeviceType());
            deviceFactorData.setDeviceFactorCode(model.getFactorCode());
            deviceFactorData.setAcquisitionDatetime(model.getCreateDatetime());
            deviceFactorData.setCreateDate(new Date(model.getCreateDatetime()));
            if (isRaw) {
                deviceFactorData.setDeviceFactorValue(model.getOriginalValue());
            } else {
                deviceFactorData.setDeviceFactorValue(model.getCorrectValue());
            }
            deviceFactorDataList.add(deviceFactorData);
        });
        logger.info("the Method[modal2Dto] is cost[{}] ", System.currentTimeMillis() - beginTime);
        return deviceFactorDataList;
    }

    /**
     * Called by Spring while the bean is set up. Until it runs, eventPublisher is null and
     * saveFactorData publishes nothing.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }
}
