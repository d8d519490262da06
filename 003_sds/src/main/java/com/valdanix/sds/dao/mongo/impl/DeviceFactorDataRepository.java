/*
 * Reads and writes device factor records in MongoDB, all through one injected MongoTemplate. Most
 * queries filter on deviceId, one or more factor codes and a half-open createDatetime window,
 * where the start is included and the end is not. Statistics are worked out in one of two places.
 * Some run inside MongoDB through group stages or a map-reduce. Others project correctValue
 * strings and reduce them in Java, and of those only the average and the sum are rounded by
 * digitalProcessing. The two "latest record" lookups run in two passes: one aggregation finds each
 * factor's newest time, then one query per factor loads the records at that time. queryHistoryTime
 * returns a page of distinct times, and that list fits the queryHistory overloads that take a list
 * of times.
 */
package com.valdanix.sds.dao.mongo.impl;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.ValueMap;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.mapreduce.MapReduceOptions;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring repository bean. Its only fields are injected at creation, so calls can
 * run in any order and share no state between them.
 */
@Repository
public class DeviceFactorDataRepository implements IDeviceFactorDataRepository {

    /**
     * Every query, aggregation, map-reduce and insert in this class goes through this template.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Filled from the spring.data.mongodb.uri property when the bean is created.
     */
    @Value("${spring.data.mongodb.uri}")
    String ClientURI;

    /**
     * Returns the newest record of each factor of the device, with no time window, so the device's
     * whole history is scanned. The first aggregation finds the largest createDatetime for each
     * (deviceId, factorCode) pair. Then one aggregation per pair loads the full records at that
     * time. If two records of one factor share the newest time, both are returned. A device with
     * no records gives an empty list.
     */
    @Override
    public List<DeviceDataModel> getLastDeviceFactorData(String deviceId) {

        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)),
                Aggregation.group("deviceId", "factorCode").max("createDatetime").as("createDatetime"),
                Aggregation.sort(Sort.Direction.DESC, "createDatetime")
        );
        AggregationResults<BasicDBObject> dateAggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);

        List<DeviceDataModel> deviceDataModels = Lists.newArrayList();

        // Pairs are visited newest first because of the sort stage, so the result is ordered by
        // each factor's latest time, descending. Each factor costs one more round trip to the
        // database.
        dateAggregationResults.forEach(n -> {

            // Matching on the exact maximum time turns the grouped date back into whole documents.
            // Matching on factorCode alone would return that factor's full history.
            MatchOperation matchOperationSecond =
                    Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(n.getString("factorCode")).and("createDatetime").is(n.getLong("createDatetime")));

            Aggregation tempA = Aggregation.newAggregation(
                    DeviceDataModel.class,
                    matchOperationSecond
            );

            AggregationResults<DeviceDataModel> dateAggregationResultsT =
                    mongoTemplate.aggregate(tempA, DeviceDataModel.class, DeviceDataModel.class);

            deviceDataModels.addAll(dateAggregationResultsT.getMappedResults());

        });

        return deviceDataModels;
    }

    /**
     * 统计平均值
     */
    @Override
    public double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {

        // The window is half-open: createDatetime >= startTime and < endTime. A record stamped
        // exactly at endTime therefore belongs to the next window.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.project("correctValue")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);

        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        // A window with no records returns 0, which callers cannot tell apart from a real average
        // of 0.
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            return 0;
        }
        BasicDBObject basicDBObject;
        // Empty values are skipped in every record and left out of the divisor; a non-numeric
        // value throws.
        double value = 0;
        int count = 0;
        for (int i = 0; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                value = Double.valueOf(stringValue) + value;
                count++;
            }
        }
        // Example: values "2", "" and "5" give a sum of 7 and a count of 2, so the average is 3.5.
        // If every value is empty, count stays 0 and the result is 0 instead of the NaN that 0/0
        // would give.
        double re = count == 0 ? 0 : value / count;
        // Rounded half-up to 2 decimals, so 3.14159 becomes 3.14.
        return digitalProcessing(re, 2, 4);
    }

    /**
     * MongoDB picks the largest correctValue of one factor in the window. The match fixes a single
     * deviceId and the group key is deviceId, so at most one row comes back. The result is not
     * rounded.
     */
    @Override
    public double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId").max("correctValue").as("correctValue")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        // An empty window returns 0, which is also a possible real maximum.
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            return 0;
        }
        BasicDBObject basicDBObject;
        // The first row is parsed without the emptiness check that the loop uses, so a null or
        // non-numeric value here throws.
        double value = Double.valueOf(basicDBObjectList.get(0).getString("correctValue"));
        // Any further rows are compared one by one: the larger value is kept and empty values are
        // skipped.
        for (int i = 1; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                if (value < Double.valueOf(stringValue)) {
                    value = Double.valueOf(stringValue);
                }
            }
        }
        return value;
    }

    /**
     * Mirror of maxOfRaw that uses a $min group. It returns 0 for an empty window and does not
     * round.
     */
    @Override
    public double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId").min("correctValue").as("correctValue")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            return 0;
        }
        BasicDBObject basicDBObject;
        // As in maxOfRaw, the first row is parsed unchecked and throws on a null or non-numeric
        // value.
        double value = Double.valueOf(basicDBObjectList.get(0).getString("correctValue"));
        for (int i = 1; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                if (value > Double.valueOf(stringValue)) {
                    value = Double.valueOf(stringValue);
                }
            }
        }
        return value;
    }

    /**
     * Adds up every non-empty correctValue of one factor in the window, in Java. Example: "1.5",
     * "" and "2.25" give 3.75.
     */
    @Override
    public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.project("correctValue")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);

        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            // An empty window sums to 0. Values that are all empty also give 0, through the loop.
            return 0;
        }
        BasicDBObject basicDBObject;
        double value = 0.0;
        for (int i = 0; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                value = Double.valueOf(stringValue) + value;
            }
        }
        // Rounded half-up to 2 decimals, the same as avgOfRaw.
        return digitalProcessing(value, 2, 4);
    }

    /**
     * Counts every record of the device in the window across all factor codes. Three factor
     * records stored at the same time count as 3.
     */
    @Override
    public long countOfRaw(String deviceId, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId").count().as("total")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        // At most one row can come back, because one deviceId is matched and it is also the group
        // key. With no matching records there is no row, so the result is null and the method
        // returns 0.
        BasicDBObject basicDBObject = aggregationResults.getUniqueMappedResult();
        if (basicDBObject == null) {
            return 0;
        }
        // The default of 0 covers a row that lacks the total field.
        return basicDBObject.getLong("total", 0);
    }

    /**
     * The same count, limited to a single factor code.
     */
    @Override
    public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId").count().as("total")
        );

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        BasicDBObject basicDBObject = aggregationResults.getUniqueMappedResult();
        if (basicDBObject == null) {
            return 0;
        }
        return basicDBObject.getLong("total", 0);
    }

    /**
     * Finds the smallest non-empty correctValue of one factor in the window by scanning the
     * projected values in Java. Example: "3", "" and "1.5" give 1.5. The result is not rounded.
     */
    @Override
    public double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.project("correctValue")
        );
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            return 0;
        }
        BasicDBObject basicDBObject;
        // null means no value has been seen yet. The first non-empty value becomes the starting
        // minimum, and empty values are never treated as zero.
        Double value = null;
        for (int i = 0; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                if (value == null || value > Double.valueOf(stringValue)) {
                    value = Double.valueOf(stringValue);
                }
            }
        }
        // Returns 0 both for an empty window and when every value in it is empty.
        return value == null ? 0 : value;
    }

    /**
     * Gives the same result as maxOfRaw for one factor in the window, with the same unchecked
     * parse of the first row.
     */
    @Override
    public double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").is(factorCode).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId").max("correctValue").as("correctValue")
        );
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        if (CollectionUtils.isEmpty(basicDBObjectList)) {
            return 0;
        }
        BasicDBObject basicDBObject;
        double value = Double.valueOf(basicDBObjectList.get(0).getString("correctValue"));
        // The loop starts at index 0, so the first row is compared with itself, which leaves value
        // unchanged.
        for (int i = 0; i < basicDBObjectList.size(); i++) {
            basicDBObject = basicDBObjectList.get(i);
            String stringValue = basicDBObject.getString("correctValue");
            if (!StringUtils.isEmpty(stringValue)) {
                if (value < Double.valueOf(stringValue)) {
                    value = Double.valueOf(stringValue);
                }
            }
        }
        return value;
    }

    /**
     * Returns one page of distinct record times for the device across the given factor codes,
     * newest first. Grouping on (deviceId, createDatetime) merges all factor records written at
     * the same time into one entry, so a page counts times, not records. Example: startIndex 20
     * with pageSize 10 gives the 21st to 30th newest distinct times.
     */
    @Override
    public List<Long> queryHistoryTime(String deviceId, List<String> factorCodes, long startTime, long endTime, Integer startIndex, Integer pageSize) {
        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").in(factorCodes).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("deviceId", "createDatetime"),
                Aggregation.sort(Sort.Direction.DESC, "createDatetime"),
                Aggregation.skip(startIndex),
                Aggregation.limit(pageSize)
        );
        // 分割查询
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        // skip and limit run after the sort, so paging follows time order. A page past the end
        // gives an empty list.
        List<BasicDBObject> basicDBObjectList = aggregationResults.getMappedResults();
        List<Long> timeList = Lists.newArrayList();
        for (BasicDBObject basicDBObject : basicDBObjectList) {
            // Reads the time back from the group row, one entry per distinct timestamp.
            timeList.add(basicDBObject.getLong("createDatetime"));
        }
        return timeList;
    }

    /**
     * Loads the full records at the given times. pageNo starts at 1 and becomes the 0-based index
     * that PageRequest expects, so pageNo 3 with pageSize 20 skips 40 records. A pageNo below 1
     * gives a negative index, which PageRequest rejects with an IllegalArgumentException.
     */
    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime, int pageNo, int pageSize, String sort) {
        Query query = Query.query(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes).and("createDatetime").in(createDatetime));
        // Only "asc", in any letter case, sorts oldest first. Any other value, including null,
        // sorts newest first.
        if ("asc".equalsIgnoreCase(sort)) {
            query.with(new PageRequest(pageNo - 1, pageSize, new Sort(new Sort.Order(Sort.Direction.ASC,"createDatetime"))));
        } else {
            query.with(new PageRequest(pageNo - 1, pageSize, new Sort(new Sort.Order(Sort.Direction.DESC,"createDatetime"))));
        }
        return mongoTemplate.find(query, DeviceDataModel.class);
    }

    /**
     * Pages over individual records rather than over times, always newest first. pageNo starts at
     * 1, as in the other overload.
     */
    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes,long startTime, long endTime,int pageNo, int pageSize) {
        Query query = Query.query(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes).and("createDatetime").gte(startTime).lt(endTime));
        query.with(new PageRequest(pageNo - 1, pageSize, new Sort(new Sort.Order(Sort.Direction.DESC, "createDatetime"))));
        List<DeviceDataModel> list = mongoTemplate.find(query, DeviceDataModel.class);
        // A null or empty find result is replaced by a new empty list, so this method never
        // returns null.
        return CollectionUtils.isEmpty(list) ? new ArrayList<>(0) : list;
    }

    /**
     * Counts the matching records across the factor codes. The projection only narrows the fields
     * and does not merge documents, so two factors at one time count as 2.
     */
    @Override
    public Long countHistory(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").in(factorCodes).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.project("deviceId", "createDatetime")
                ,Aggregation.group().count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        // group() with no key gives a single row, or none when nothing matches. No row leads to 0.
        BasicDBObject basicDBObject = aggregationResults.getUniqueMappedResult();
        if (basicDBObject == null) {
            return 0L;
        }
        return basicDBObject.getLong("total",0);
    }

    /**
     * Counts distinct createDatetime values instead of records, the same unit queryHistoryTime
     * pages over. Two factors written at t1 and one at t2 give 2. Every group row is brought back
     * to the client, and only the size of the list is used.
     */
    @Override
    public Long countHistoryByGroup(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").in(factorCodes).and("createDatetime").gte(startTime).lt(endTime)),
                Aggregation.group("createDatetime").count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List list = aggregationResults.getMappedResults();
        return Long.valueOf(list.size());
    }
    /**
     * Counts the matching records with a single $count stage, giving the same number as
     * countHistory. When nothing matches, $count emits no document, so the null check returns 0.
     */
    @Override
    public Long countHistoryNew(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)
                        .and("factorCode").in(factorCodes).and("createDatetime").gte(startTime).lt(endTime))
                ,Aggregation.count().as("total")
        );
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        BasicDBObject basicDBObject = aggregationResults.getUniqueMappedResult();
        if (basicDBObject == null) {
            return 0L;
        }
        return basicDBObject.getLong("total",0);
    }

    /**
     * Inserts the whole list as new documents in one batch call. insert adds documents and never
     * updates existing ones.
     */
    @Override
    public void saveFactorData(List<DeviceDataModel> deviceDataModelList) {
        mongoTemplate.insert(deviceDataModelList, DeviceDataModel.class);
    }

    /**
     * Returns every record of the device in the window for all factor codes, newest first and
     * without paging. The whole window is loaded into memory.
     */
    @Override
    public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime) {
        Query query = Query.query(Criteria.where("deviceId").is(deviceId).and("createDatetime").gte(startTime).lt(endTime));
        query.with(new Sort(new Sort.Order(Sort.Direction.DESC,"createDatetime")));
        return mongoTemplate.find(query, DeviceDataModel.class);
    }

    /**
     * Loads one device's records for the factor codes in the window and converts them with
     * modal2Dto. isRaw picks which stored value each result carries. No sort is requested.
     */
    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceCode, List<String> factorCodeList, long beginTime, long endTime, boolean isRaw) {
        Query query =  Query.query(Criteria.where("deviceId").is(deviceCode)
                .and("factorCode").in(factorCodeList).and("createDatetime").gte(beginTime).lt(endTime));
        List<DeviceDataModel> deviceDataModelList = mongoTemplate.find(query, DeviceDataModel.class);
        return modal2Dto(deviceDataModelList, isRaw);
    }

    /**
     * Same as the single-device overload, but it matches any of the given device codes and returns
     * one flat list across those devices.
     */
    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(List<String> deviceCodes,List<String> factorCodeList, long beginTime, long endTime, boolean isRaw) {
        Query query =  Query.query(Criteria.where("deviceId").in(deviceCodes)
                .and("factorCode").in(factorCodeList).and("createDatetime").gte(beginTime).lt(endTime));
        List<DeviceDataModel> deviceDataModelList = mongoTemplate.find(query, DeviceDataModel.class);
        return modal2Dto(deviceDataModelList, isRaw);
    }

    /**
     * Computes one value per (deviceId, deviceType, factorCode) inside MongoDB. statisticsType 1
     * averages correctValue and 3 sums it. Any other value, such as 2, throws
     * DeviceFactorDataException before a query runs. Unlike the Java-side helpers, nothing is
     * rounded here.
     */
    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceId, String deviceType, List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType) {

        MatchOperation matchOperation =
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode")
                        .in(deviceFactorList).and("deviceType").is(deviceType).and("createDatetime").gte(startDatetime).lt(endDatetime));

        // groupOperation stays null only on the branch that throws, so the aggregation always gets
        // a group stage.
        GroupOperation groupOperation =  null;

        if (1 == statisticsType) { //平均值
            groupOperation = Aggregation.group("deviceId","deviceType","factorCode").avg("correctValue").as("correctValue");
        } else if (3 == statisticsType) { // 总计
            groupOperation = Aggregation.group("deviceId","deviceType","factorCode").sum("correctValue").as("correctValue");
        } else {
            throw new DeviceFactorDataException("统计类型不正确");
        }

        Aggregation aggregation = Aggregation.newAggregation(matchOperation, groupOperation);
        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class,  BasicDBObject.class);
        List<BasicDBObject> basicDBObject=aggregationResults.getMappedResults();

        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        // Each group row becomes one DeviceFactorData, with fields read back under the grouped
        // names. A factor with no records in the window yields no row and no entry.
        basicDBObject.forEach(n->{
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(n.getString("deviceId"));
            deviceFactorData.setDeviceType(n.getString("deviceType"));
            deviceFactorData.setDeviceFactorCode(n.getString("factorCode"));
            deviceFactorData.setDeviceFactorValue(n.getDouble("correctValue"));
            deviceFactorDataList.add(deviceFactorData);
        });

        return deviceFactorDataList;
    }

    /**
     * Returns the maximum, minimum and average per factor code in one server-side map-reduce.
     * MongoDB may feed reduce its own earlier output, so partial results carry sumValue and len
     * and are merged instead of recounted. The average is taken only once, in finalize. A key with
     * a single record skips reduce, so its max, min and avg all equal that record's value.
     */
    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        // Map-reduce runs on the named collection "device_data", so the criteria and the
        // JavaScript use the stored field names (device_id, factor_code, create_datetime,
        // correct_value), not the entity property names. parseFloat turns a non-numeric value into
        // NaN, and that NaN then carries into the sum and the average. Each call gets its results
        // inline rather than through a shared output collection. Example: values "2", "5", "8" give
        // max 8, min 2, avg 5.
        MapReduceResults<ValueMap> reduceResults = mongoTemplate.mapReduce(
                Query.query(Criteria.where("device_id").is(deviceId)
                        .and("factor_code").in(factorCodes).and("create_datetime").gte(startTime).lt(endTime)),
                "device_data",
                "function () {" +
                        "var correct_value = parseFloat(this.correct_value);" +
                        "emit({" +
                        "device_id:this.device_id," +
                        "factor_code:this.factor_code}, {maxValue:correct_value,minValue:correct_value,sumValue:correct_value,len:1});}",
                "function (key, values) {" +
                        "var v = {maxValue:-999999999999,minValue:999999999999,sumValue:0,len:0};" +
                        "for(var index = 0;index < values.length; index++) {" +
                        "var jsonValues = values[index];v.sumValue = jsonValues.sumValue + v.sumValue;" +
                        "if(v.minValue > jsonValues.minValue) {v.minValue = jsonValues.minValue;}" +
                        "if(v.maxValue < jsonValues.maxValue) {" +
                        "v.maxValue = jsonValues.maxValue;}" +
                        "v.len = v.len + jsonValues.len;}" +
                        "return v;}",
                new MapReduceOptions().finalizeFunction(
                        "function (key, reducedValue) {" +
                                "var val = {};" +
                                "val.factorCode=key.factor_code;" +
                                "val.maxValue=reducedValue.maxValue;" +
                                "val.minValue=reducedValue.minValue;" +
                                "val.avgValue=reducedValue.sumValue/reducedValue.len;" +
                                "return val;}"
                ).outputTypeInline(),
                ValueMap.class);
        // Each inline result row is a ValueMap whose value holds the finalized object, giving one
        // DeviceFactorStatisticsData per factor code that has data. Codes with no records in the
        // window do not appear.
        List<DeviceFactorStatisticsData> list = Lists.newArrayList();
        for (ValueMap valueMap : reduceResults) {
            DeviceFactorStatisticsData data = valueMap.getValue();
            list.add(data);
        }
        return list;
    }

    /**
     * Returns, per (deviceId, deviceType, factorCode), the newest correctValue minus the oldest
     * one in the window. Example: oldest "100.5" and newest "120" give 19.5. A factor with a
     * single record gives 0.
     */
    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorDifData(String deviceId, String deviceType, List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType) {
        // $first and $last take the oldest and newest records, because a sort by createDatetime
        // comes first.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode")
                        .in(deviceFactorList).and("deviceType").is(deviceType).and("createDatetime").gte(startDatetime).lt(endDatetime)),
                Aggregation.sort(Sort.Direction.ASC, "createDatetime"),
                Aggregation.group("deviceId","deviceType","factorCode")
                        .first("correctValue").as("firstCorrectValue").last("correctValue").as("lastCorrectValue"),
                Aggregation.project("deviceId","deviceType","factorCode","firstCorrectValue","lastCorrectValue"));

        AggregationResults<BasicDBObject> aggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);
        List<BasicDBObject> basicDBObject=aggregationResults.getMappedResults();

        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        basicDBObject.forEach(n->{
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(n.getString("deviceId"));
            deviceFactorData.setDeviceType(n.getString("deviceType"));
            deviceFactorData.setDeviceFactorCode(n.getString("factorCode"));
            // Both ends are read as strings and parsed. If either is null or non-numeric, the
            // method throws and no list is returned.
            deviceFactorData.setDeviceFactorValue(Double.parseDouble(n.getString("lastCorrectValue")) - Double.parseDouble(n.getString("firstCorrectValue")));
            deviceFactorDataList.add(deviceFactorData);
        });

        return deviceFactorDataList;
    }

    /**
     * Gives each requested factor its two newest records, with no time window, so index 0 of each
     * inner list is the latest reading and index 1, when present, the one before it.
     */
    @Override
    public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> deviceFactorList) {

        List<List<DeviceFactorData>> factorDataList = Lists.newArrayList();
        for (String factorCode : deviceFactorList) {

            // One query runs per factor code and returns at most its 2 newest records. The result
            // holds one inner list per factor with records, in the order of deviceFactorList. A
            // factor with no records is left out.
            Aggregation aggregation = Aggregation.newAggregation(
                    Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode)),
                    Aggregation.sort(Sort.Direction.DESC, "createDatetime"),
                    Aggregation.limit(2));

            AggregationResults<BasicDBObject> aggregationResults =
                    mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);

            // These are raw documents, not mapped entities, so the keys below are the stored names
            // device_id, device_type, create_datetime and correct_value rather than the property
            // names used in the match.
            List<BasicDBObject> basicDBObject = aggregationResults.getMappedResults();

            List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

            basicDBObject.forEach(n -> {
                if (n != null) {
                    DeviceFactorData deviceFactorData = new DeviceFactorData();
                    deviceFactorData.setDeviceId(n.getString("device_id"));
                    deviceFactorData.setDeviceType(n.getString("device_type"));
                    // The factor code comes from the loop variable, not from the document.
                    deviceFactorData.setDeviceFactorCode(factorCode);
                    deviceFactorData.setAcquisitionDatetime(n.getLong("create_datetime"));
                    deviceFactorData.setDeviceFactorValue(Double.parseDouble(n.getString("correct_value")));
                    deviceFactorDataList.add(deviceFactorData);
                }
            });

            if(deviceFactorDataList.size() <= 0){

                continue;

            }else{
                factorDataList.add(deviceFactorDataList);
            }
        }
        return factorDataList;
    }

    /**
     * Loads every record at the given times for the factor codes, newest first and without paging.
     * An empty list of times matches nothing.
     */
    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime) {
        Query query = Query.query(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes).and("createDatetime").in(createDatetime));
        query.with(new Sort(new Sort.Order(Sort.Direction.DESC,"createDatetime")));
        return mongoTemplate.find(query, DeviceDataModel.class);
    }

    /**
     * Returns, for each listed factor, the records at that factor's last time no later than time,
     * using the same two-pass lookup as getLastDeviceFactorData. The three match stages act as one
     * AND filter. Example: if factor A has records at time-10 and time+5, the record at time-10 is
     * returned. A factor with no record up to time is left out.
     */
    @Override
    public List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodes) {
        Aggregation aggregation = Aggregation.newAggregation(DeviceDataModel.class,
                Aggregation.match(Criteria.where("deviceId").is(deviceId)),
                Aggregation.match(Criteria.where("createDatetime").lte(time)),
                Aggregation.match(Criteria.where("factorCode").in(factorCodes)),
                Aggregation.group("deviceId", "factorCode").max("createDatetime").as("createDatetime"),
                Aggregation.sort(Sort.Direction.DESC, "createDatetime")
        );

        AggregationResults<BasicDBObject> dateAggregationResults =
                mongoTemplate.aggregate(aggregation, DeviceDataModel.class, BasicDBObject.class);

        List<DeviceDataModel> deviceDataModels = Lists.newArrayList();

        dateAggregationResults.forEach(n -> {

            MatchOperation matchOperationSecond =
                    Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(n.getString("factorCode")).and("createDatetime").is(n.getLong("createDatetime")));

            Aggregation tempA = Aggregation.newAggregation(
                    DeviceDataModel.class,
                    matchOperationSecond
            );

            AggregationResults<DeviceDataModel> dateAggregationResultsT =
                    mongoTemplate.aggregate(tempA, DeviceDataModel.class, DeviceDataModel.class);

            deviceDataModels.addAll(dateAggregationResultsT.getMappedResults());

        });

        return deviceDataModels;

    }

    /**
     * 模型转实体
     * @param deviceDataModelList
     * @param isRaw true原始值，false校准后的值
     * @return
     */
    private List<DeviceFactorData> modal2Dto(List<DeviceDataModel> deviceDataModelList, boolean isRaw) {

        // Builds one DTO per model, in input order. isRaw picks originalValue and otherwise
        // correctValue, while the device and factor fields are copied the same way in both cases.
        // An empty input gives an empty list.
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        deviceDataModelList.forEach(n -> {
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(n.getDeviceId());
            deviceFactorData.setDeviceType(n.getDeviceType());
            deviceFactorData.setDeviceFactorCode(n.getFactorCode());
            if (isRaw) {
                deviceFactorData.setDeviceFactorValue(n.getOriginalValue());
            } else {
                deviceFactorData.setDeviceFactorValue(n.getCorrectValue());
            }
            deviceFactorDataList.add(deviceFactorData);
        });
        return deviceFactorDataList;
    }

    /**
     * 计算
     */
    private double digitalProcessing(double value, int scale, int roundingMode) {
        // roundingMode is a BigDecimal rounding constant. The callers pass 4, which is
        // ROUND_HALF_UP, so with scale 2 the value 3.14159 becomes 3.14 and 2.5 stays 2.5.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }
}
