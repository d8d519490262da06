/*
 * Computes statistics over the corrected values stored per device, factor and create time in a
 * collection whose name the caller gives. Each single-factor method matches one device and one
 * factor within a half-open window: startTime is included and endTime is excluded. Sum, min and
 * max bring back only the correctValue field and do the arithmetic in Java, parsing the stored
 * strings and skipping empty ones. Count is grouped on the server, and dataOfRaw runs a map-reduce
 * that returns min, max, sum and count for several factors at once. digitalProcessing rounds a
 * result to a given number of decimal places.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.mongodb.BasicDBObject;
import com.valdanix.sds.mongo.dao.IMongoFactorDataStatisticsReadRepository;
import com.valdanix.sds.mongo.dto.ValueMap;
import com.valdanix.sds.mongo.model.AliasDeviceFieldName;
import com.valdanix.sds.mongo.model.DeviceFieldName;
import com.valdanix.sds.mongo.model.DeviceFields;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.mapreduce.MapReduceOptions;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.project;

/**
 * mongo factor Statistics Read,实现类-聚合查看数据库
 *
 */
public abstract class AbstractMongoFactorDataStatisticsReadRepository implements IMongoFactorDataStatisticsReadRepository {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected MongoTemplate mongoTemplate;
    /**
     * Supplies the field names used in every match, group and project stage of the aggregations.
     */
    protected DeviceFieldName fieldName = new AliasDeviceFieldName(true);

    public AbstractMongoFactorDataStatisticsReadRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * 原始数据sum，这个值 以数据的校正值为准（字段：correctValue）
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected Double sumOfRaw(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        long inTime = System.currentTimeMillis();
        String deviceIdField = fieldName.deviceId();
        String factorCodeField = fieldName.factorCode();
        String createTimeField = fieldName.createDatetime();
        // Only matching rows reach the project stage, which keeps just correctValue (and _id,
        // which a projection keeps by default), so each returned document stays small.
        Aggregation aggregation = newAggregation(
                match(Criteria.where(deviceIdField).is(deviceId).and(factorCodeField).is(factorCode).and(createTimeField).gte(startTime).lt(endTime)),
                project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("sumOfRaw - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);

        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        // With no matching rows this returns 0 rather than null, unlike the max and min methods,
        // which return null.
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return 0d;
        }
        double value = 0d;
        // Example: the values "1.5", "" and "2" sum to 3.5, and the empty one is skipped. A string
        // that Double.parseDouble cannot read throws NumberFormatException and ends the call.
        for (BasicDBObject basicDbObject : basicDbObjectList) {
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) continue;
            value += Double.parseDouble(stringValue);
        }
        return value;
    }

    /**
     * 原始数据数量
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected long countOfRaw(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        long inTime = System.currentTimeMillis();
        String deviceIdField = fieldName.deviceId();
        String factorCodeField = fieldName.factorCode();
        String createTimeField = fieldName.createDatetime();
        // nin(null, "") drops rows whose value is missing, null or empty. The match already fixes
        // device and factor, so grouping on both fields yields at most one group, which is what
        // getUniqueMappedResult needs.
        Aggregation aggregation = newAggregation(
                match(Criteria.where(deviceIdField).is(deviceId).and(factorCodeField).is(factorCode).and(createTimeField).gte(startTime).lt(endTime)
                        .and(fieldName.correctValue()).nin(null, "")),
                group(deviceIdField, factorCodeField).count().as("total")
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("countOfRaw - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        // The result is null when no group came back, meaning no row matched or every value was
        // empty.
        BasicDBObject basicDbObject = ar.getUniqueMappedResult();
        if (basicDbObject == null) {
            return 0L;
        }
        // Example: three matching rows with a value give total 3; rows with an empty value, which
        // the sum skips, are not counted. No matching rows form no group, so the result is 0.
        return basicDbObject.getLong("total", 0L);
    }

    /**
     * 原始数据最大值，这个值 以数据的校正值为准（字段：correctValue）
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected Double maxOfRaw(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        long inTime = System.currentTimeMillis();
        String deviceIdField = fieldName.deviceId();
        String factorCodeField = fieldName.factorCode();
        String createDatetimeField = fieldName.createDatetime();

        Aggregation aggregation = newAggregation(
                match(Criteria.where(deviceIdField).is(deviceId).and(factorCodeField).is(factorCode).and(createDatetimeField).gte(startTime).lt(endTime)),
                project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("maxOfRaw - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);

        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            // With no matching rows this returns null, not 0, so "no data" can be told apart from
            // a real zero.
            return null;
        }
        // The first non-empty row seeds the running maximum. Rows with an empty value are skipped.
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) continue;
            // Example: "3", "", "7", "5" moves the maximum through 3, 3, 7 and 7, and returns 7.
            // If every row is empty, value stays null.
            if (value == null || value < Double.parseDouble(stringValue)) value = Double.parseDouble(stringValue);
        }
        return value;
    }

    /**
     * 原始数据最小值，这个值 以数据的校正值为准（字段：correctValue）
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected Double minOfRaw(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        long inTime = System.currentTimeMillis();
        Aggregation aggregation = newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId).and(fieldName.factorCode()).is(factorCode).and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("minOfRaw - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);

        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        // The first non-empty row seeds the running minimum. Rows with an empty value are skipped.
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) continue;
            // Example: "3", "", "7", "1" moves the minimum through 3, 3, 3 and 1, and returns 1.
            // If every row is empty, the result is null.
            if (value == null || value > Double.parseDouble(stringValue)) value = Double.parseDouble(stringValue);
        }
        return value;
    }

    /**
     * 时间分段，时间窗口内的最小值
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected Double minOfDay(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        // Runs the same match, projection and scan as minOfRaw. The day, or any other window,
        // comes entirely from the startTime and endTime the caller passes.
        long inTime = System.currentTimeMillis();
        Aggregation aggregation = newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId).and(fieldName.factorCode()).is(factorCode).and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("minOfDay - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);

        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) continue;
            if (value == null || value > Double.parseDouble(stringValue)) value = Double.parseDouble(stringValue);
        }
        return value;
    }

    /**
     * 时间分段，时间窗口内的最大值
     *
     * @param deviceId 设备的id
     * @param factorCode 所属因子
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected Double maxOfDay(String deviceId, String factorCode, String colName, long startTime, long endTime) {
        // Runs the same match, projection and scan as maxOfRaw, over the window the caller passes
        // in startTime and endTime.
        long inTime = System.currentTimeMillis();
        Aggregation aggregation = newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId).and(fieldName.factorCode()).is(factorCode).and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                project(fieldName.correctValue())
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("maxOfDay - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);

        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        if (CollectionUtils.isEmpty(basicDbObjectList)) {
            return null;
        }
        Double value = null;
        for (int i = 0; i < basicDbObjectList.size(); i++) {
            BasicDBObject basicDbObject = basicDbObjectList.get(i);
            String stringValue = basicDbObject.getString(fieldName.correctValue());
            if (StringUtils.isEmpty(stringValue)) continue;
            if (value == null || value < Double.parseDouble(stringValue)) value = Double.parseDouble(stringValue);
        }
        return value;
    }

    /**
     * map reduce 获取原始数据统计
     *
     * @param deviceId 设备的id
     * @param factorCodeList 所属因子列表
     * @param colName  表名
     * @param startTime 时间段的开始
     * @param endTime 时间端的结束
     * @return 数值
     */
    protected MapReduceResults<ValueMap> dataOfRaw(String deviceId, List<String> factorCodeList, String colName, long startTime, long endTime) {
        long inTime = System.currentTimeMillis();
        // The map function reads the stored string with parseFloat and emits one partial result
        // per row. Each is keyed by device id and factor code, with max, min and sum all set to
        // the row's value and len set to 1. Field names come from the DeviceFields aliases, which
        // are the same keys the query below filters on.
        String mapFunction = String.format(""
                        + "function(){\n"
                        + "     var correct_value = parseFloat(this.%s); \n"
                        + "     emit({device_id:this.%s,factor_code:this.%s},{maxValue:correct_value,minValue:correct_value,sumValue:correct_value,len:1});\n"
                        + "   }",
                DeviceFields.CORRECT_VALUE.alias(), DeviceFields.DEVICE_ID.alias(), DeviceFields.FACTOR_CODE.alias());
        // The server may call reduce again on its own output, so reduce returns the same shape
        // that map emits and adds up len instead of counting values. Example: the partials
        // (5,5,5,1), (2,2,2,1) and (3,3,3,1) reduce to max 5, min 2, sum 10 and len 3.
        String reduceFunction = "" +
                "function(key,values){\n" +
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

        // Filters to one device, any factor in factorCodeList, and the half-open time window. An
        // empty factor list matches no rows.
        Query query = Query.query(Criteria.where(DeviceFields.DEVICE_ID.alias()).is(deviceId)
                .and(DeviceFields.FACTOR_CODE.alias()).in(factorCodeList)
                .and(DeviceFields.CREATE_DATETIME.alias()).gte(startTime).lt(endTime));

        // A key with a single row skips reduce, and its emitted value goes straight to finalize;
        // this is why map emits the same field names as reduce. Finalize reshapes each result into
        // factorCode, maxValue, minValue, sumValue and count, which is then read as ValueMap.
        // Inline output returns the results directly without writing a collection.
        MapReduceResults<ValueMap> reduceResults = mongoTemplate.mapReduce(query,
                colName,
                mapFunction,
                reduceFunction,
                new MapReduceOptions().finalizeFunction("" +
                        "function (key, reducedValue) {" +
                        "var val = {};" +
                        "val.factorCode=key.factor_code;" +
                        "val.maxValue=reducedValue.maxValue;" +
                        "val.minValue=reducedValue.minValue;" +
                        "val.sumValue=reducedValue.sumValue;" +
                        "val.count=reducedValue.len;" +
                        "return val;" +
                        "}"
                ).outputTypeInline(), ValueMap.class);

        logger.info("dataOfRaw - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return reduceResults;
    }

    /**
     * 数值保留指定小数位
     *
     * @param value 值
     * @param scale 小数点位数
     * @param roundingMode 舍弃方法
     * @return 数值
     */
    protected Double digitalProcessing(Double value, int scale, int roundingMode) {
        // Both null and NaN return null, so a missing statistic stays missing instead of failing
        // inside BigDecimal.
        if (value == null || value.isNaN()) return null;

        // BigDecimal.valueOf goes through Double.toString, so 2.675 is taken as exactly 2.675
        // rather than its binary expansion. With scale 2 and BigDecimal.ROUND_HALF_UP it becomes
        // 2.68. roundingMode takes BigDecimal's int rounding constants.
        BigDecimal bd = BigDecimal.valueOf(value.doubleValue());
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }
}
