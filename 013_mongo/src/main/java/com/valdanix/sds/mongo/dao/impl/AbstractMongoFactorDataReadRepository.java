/*
 * Reads device factor samples from MongoDB collections whose names each caller passes in, as an
 * abstract base that subclasses extend. Every method builds Criteria on device id, factor code and
 * createDatetime, using the column names from the shared fieldName alias, then runs a find, count
 * or aggregation through the shared MongoTemplate, logs the elapsed time, and maps the result.
 * Time windows are half-open: start is inclusive and end is exclusive. Some methods work in pairs:
 * queryHistoryTime pages distinct timestamps and countHistoryTime gives their total, and such a
 * timestamp list can then be passed as timeList to the queryHistory, queryHistoryPage or
 * countHistory overloads. The event publisher is filled in later by Spring through the
 * ApplicationEventPublisherAware callback.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.mongo.dao.IMongoFactorDataReadRepository;
import com.valdanix.sds.mongo.model.AliasDeviceFieldName;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.mongo.model.DeviceFieldName;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.count;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.limit;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.project;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.skip;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.sort;

/**
 * @Description: 通用的因子数据仓库基本操作
 */
public abstract class AbstractMongoFactorDataReadRepository implements IMongoFactorDataReadRepository,
                ApplicationEventPublisherAware {
    /**
     *          java logger
     **/
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     *          mongo 模板
     **/
    protected MongoTemplate mongoTemplate;
    /**
     *          spring 容器 事件推送
     **/
    protected ApplicationEventPublisher eventPublisher;

    /**
     * The template is the only dependency taken at construction, so eventPublisher stays null
     * until Spring calls setApplicationEventPublisher after the bean is created.
     */
    public AbstractMongoFactorDataReadRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     *          设备因子列名
     **/
    protected DeviceFieldName fieldName = new AliasDeviceFieldName(true);

    /**
     *          统计设备单个因子在时间区间内的原始数据笔数
     * @param deviceId      device id
     * @param factorCode    因子编码
     * @param colName       表名
     * @param startTime     开始时间毫秒
     * @param endTime       结束时间毫秒
     * @return              long
     */
    protected long countOfRaw(String deviceId, String factorCode,
                              String colName, long startTime, long endTime) {
        // Start time for the cost figure in the log line below; the cost covers building the
        // pipeline and the aggregate call.
        long inTime = System.currentTimeMillis();

        // The match fixes one device and one factor, so grouping by both keys yields at most one
        // group, whose count is the number of raw rows with start <= createDatetime < end.
        Aggregation aggregation = Aggregation.newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId)
                        .and(fieldName.factorCode()).is(factorCode)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                group(fieldName.deviceId(), fieldName.factorCode())
                        .count().as("total"));

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("countOfRaw - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        // getUniqueMappedResult throws if more than one document comes back, which the single-key
        // match rules out.
        BasicDBObject basicDbObject = ar.getUniqueMappedResult();

        // When nothing matches, $group emits no document, so the result is null and the count is
        // reported as 0 rather than failing.
        if (basicDbObject == null) {
            return 0;
        }
        // The default 0 covers a group document that has no total field.
        return basicDbObject.getLong("total", 0);
    }

    /**
     *          统计设备在时间区间内的原始数据笔数
     * @param deviceId      device id
     * @param colName       表名
     * @param startTime     开始时间毫秒
     * @param endTime       结束时间毫秒
     * @return              long
     */
    protected long countOfRawByCollection(String deviceId,
                              String colName, long startTime, long endTime) {
        // Same as countOfRaw but with no factor filter, so rows of every factor of the device in
        // the window are counted.
        long inTime = System.currentTimeMillis();
        // Grouping by device alone keeps the output to a single group for the fixed device id.
        Aggregation aggregation = Aggregation.newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                group(fieldName.deviceId()).count().as("total"));

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("countOfRawByCollection - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        BasicDBObject basicDbObject = ar.getUniqueMappedResult();

        if (basicDbObject == null) {
            return 0;
        }
        return basicDbObject.getLong("total", 0);
    }

    /**
     *     通子历史记录查询 返回 时间集合
     * @param deviceIdList      设备列表
     * @param factorCodeList    因子编码列表
     * @param colName           要查询的mongo表名
     * @param startTime         时间区间 开始 毫秒
     * @param endTime           时间区分 结束 毫秒
     * @param direction         搜索方向 asc/desc
     * @param skip              跳过笔数
     * @param pageSize          每页大小
     * @return                  时间毫秒集合
     */
    protected List<Long> queryHistoryTime(List<String> deviceIdList, List<String> factorCodeList,
                              String colName, long startTime, long endTime, Sort.Direction direction,
                              Integer skip, Integer pageSize) {
        // Pages distinct sample times rather than documents, so one page holds pageSize timestamps
        // whatever the number of factors per timestamp.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria
                .where(fieldName.deviceId()).in(deviceIdList)
                .and(fieldName.createDatetime())
                .gte(startTime).lt(endTime);
        // A null or empty factor list drops the factor filter, so timestamps of all factors count.
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }

        // Grouping on (deviceId, createDatetime) collapses the rows of different factors taken at
        // the same instant. For example, device A with factors x and y at t=100 and x alone at
        // t=200 gives groups (A,100) and (A,200). DESC with skip 0 and pageSize 1 returns [200].
        // The project stage lifts the group keys back to top-level fields so they can be read by
        // name below. A null skip throws on unboxing.
        Aggregation aggregation = Aggregation.newAggregation(
                match(criteria),
                group(fieldName.deviceId(), fieldName.createDatetime()),
                project(fieldName.deviceId(), fieldName.createDatetime()),
                sort(direction, fieldName.createDatetime()),
                skip((long) skip.intValue()),
                limit(pageSize)
        );

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("queryHistoryTime - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();
        List<Long> timeList = Lists.newArrayList();
        for (BasicDBObject basicDbObject : basicDbObjectList) {
            // Each element is one (device, time) group, so with several devices the same time can
            // appear once per device in the returned list.
            timeList.add(basicDbObject.getLong(fieldName.createDatetime()));
        }

        return timeList;
    }

    /**
     *          查询所有历史 时间集合
     * @param deviceIdList      设备列表
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return                  总笔数
     */
    protected Long countHistoryTime(List<String> deviceIdList, List<String> factorCodeList,
                                    String colName, long startTime, long endTime) {
        // Gives the total that matches the paging of queryHistoryTime, because it uses the same
        // criteria and the same grouping.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria
                .where(fieldName.deviceId()).in(deviceIdList)
                .and(fieldName.createDatetime())
                .gte(startTime).lt(endTime);
        // The same optional factor filter as queryHistoryTime, so the two stay consistent.
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }

        // The group count stage is not needed for the result; only the number of groups, one per
        // distinct (device, time) pair, is used.
        Aggregation aggregation = Aggregation.newAggregation(
                match(criteria),
                group(fieldName.deviceId(), fieldName.createDatetime()).count().as("total")
        );
        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("countHistoryTime - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        // The total is read as the size of the "results" list in the raw result document instead
        // of from a count field.
        Document rawResults = ar.getRawResults();
        List<?> res = (List<?>) rawResults.get("results");
        return Long.valueOf(res.size());
    }

    /**
     *          历史获取数据
     * @param deviceIdList      设备列表
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param timeList          时间集合
     * @param direction         查询方向 asc/desc
     * @return                  实体集合
     */
    protected List<DeviceDataModel> queryHistory(List<String> deviceIdList, List<String> factorCodeList,
                              String colName, List<Long> timeList, Sort.Direction direction) {
        // Loads every document of the given devices and factors whose createDatetime is in
        // timeList. The factor filter is always applied, and in MongoDB an $in on an empty list
        // matches nothing.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).in(deviceIdList)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).in(timeList));
        // Only createDatetime is sorted, so rows sharing a timestamp come back in no defined
        // relative order.
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("queryHistory - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *          分页查询 历史数据
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param timeList          时间集合
     * @param direction         查询方向 asc/desc
     * @param skip              跳过笔数
     * @param pageSize          每页大小
     * @return                  实体集合
     */
    protected List<DeviceDataModel> queryHistoryPage(String deviceId, List<String> factorCodeList,
                                  String colName, List<Long> timeList, Sort.Direction direction, int skip, int pageSize) {
        // Unlike the list-based queryHistory, a null or empty factor list here means all factors.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).in(timeList);
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }
        Query query = Query.query(criteria);
        // Skip and limit count documents, not timestamps. For example, with 3 factors per time and
        // pageSize 4, the page holds all 3 rows of the first time and one row of the second.
        query.skip(skip).limit(pageSize).with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));

        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("queryHistoryPage - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *          查询所有历史
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param timeList          时间集合
     * @return                  总笔数
     */
    protected Long countHistory(String deviceId, List<String> factorCodeList,
                              String colName, List<Long> timeList) {
        // Counts documents with the same criteria as queryHistoryPage, so it gives that method's
        // paging total.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).in(timeList);
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }
        Query query = Query.query(criteria);

        // Counts in the database without loading the documents.
        long count = mongoTemplate.count(query, DeviceDataModel.class, colName);
        logger.info("countHistory - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return count;
    }

    /**
     *          历史记录查询
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @param direction         查询方向 asc/desc
     * @param skip              跳过笔数
     * @param pageSize          每页大小
     * @return                  实体集合
     */
    protected List<DeviceDataModel> queryHistory(String deviceId,
                              List<String> factorCodeList,
                              String colName,
                              long startTime,
                              long endTime,
                              Sort.Direction direction,
                              int skip,
                              int pageSize) {
        // Pages raw documents in the window for one device. The factor filter is always applied
        // here, so an empty list returns nothing.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));

        // Skip and limit are applied after the sort, so page n is the n-th slice of the
        // time-ordered rows.
        query.skip(skip).limit(pageSize).with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));

        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("queryHistory - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *         统计时间区间内的历史数据笔数
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return              总笔数
     */
    protected Long countHistory(String deviceId,
                                List<String> factorCodeList,
                                String colName,
                                long startTime,
                                long endTime) {
        // Counts documents, not distinct times. Two factors at t=100 and one at t=200 give 3,
        // where countHistoryByGroup gives 2.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime);
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }
        // The project stage trims each document to two fields before group() with no key gathers
        // every remaining row into one group and counts it.
        Aggregation aggregation = Aggregation.newAggregation(
                match(criteria),
                project(fieldName.deviceId(), fieldName.createDatetime()),
                group().count().as("total")
        );

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);

        logger.info("countHistory - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        BasicDBObject basicDbObject = ar.getUniqueMappedResult();

        // An empty match makes the keyless group emit nothing, which is reported as 0.
        if (basicDbObject == null) {
            return 0L;
        }
        return basicDbObject.getLong("total", 0);
    }

    /**
     *          统计时间区间内不同采集时间的个数
     */
    protected Long countHistoryByGroup(String deviceId,
                                       List<String> factorCodeList,
                                       String colName,
                                       long startTime,
                                       long endTime) {
        // Counts distinct createDatetime values in the window. In the example above it gives 2.
        long inTime = System.currentTimeMillis();
        Criteria criteria = Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime);
        if (!CollectionUtils.isEmpty(factorCodeList)) {
            criteria.and(fieldName.factorCode()).in(factorCodeList);
        }
        // Each group's own count is ignored; only the number of groups is used.
        Aggregation aggregation = Aggregation.newAggregation(
                match(criteria),
                group(fieldName.createDatetime()).count().as("total")
        );

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);

        logger.info("countHistoryByGroup - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        List<BasicDBObject> basicDbObjectList = ar.getMappedResults();

        // Every group document is brought back to the client just to be counted, so the cost grows
        // with the number of distinct times.
        return Long.valueOf(basicDbObjectList.size());
    }

    /**
     *          使用 $count 统计时间区间内的历史数据笔数
     */
    protected Long countHistoryNew(String deviceId,
                                   List<String> factorCodeList,
                                   String colName,
                                   long startTime,
                                   long endTime) {
        // Counts documents with a $count stage. Unlike countHistory, the factor filter here is
        // always applied.
        long inTime = System.currentTimeMillis();
        // $count emits a single document holding total, or no document at all when nothing
        // matched.
        Aggregation aggregation = Aggregation.newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId)
                        .and(fieldName.factorCode()).in(factorCodeList)
                        .and(fieldName.createDatetime()).gte(startTime).lt(endTime)),
                count().as("total")
        );

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);

        logger.info("countHistoryNew - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        BasicDBObject basicDbObject = ar.getUniqueMappedResult();

        // That no-document case comes back as null and is reported as 0.
        if (basicDbObject == null) {
            return 0L;
        }
        return basicDbObject.getLong("total", 0);
    }

    /**
     *          时间范围查询
     * @param deviceId          设备号
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @param direction         查询方向 asc/desc
     * @return                  实体集合
     */
    protected List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId,
                                                             String colName, long startTime, long endTime, Sort.Direction direction) {
        // Returns every factor of the device in the window with no paging, sorted by time.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("getHistoryDataByDeviceId - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *          时间范围查询
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return                  实体集合
     */
    protected List<DeviceDataModel> getDeviceFactorData(String deviceId, List<String> factorCodeList,
                                                        String colName, long startTime, long endTime) {
        // No sort is applied, so the order of the rows is whatever MongoDB returns.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("getDeviceFactorData - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *          时间范围查询
     * @param deviceIdList      设备列表
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param startTime         开始时间
     * @param endTime           结束时间
     * @return                  实体集合
     */
    protected List<DeviceDataModel> getDeviceFactorData(List<String> deviceIdList, List<String> factorCodeList,
                                                        String colName, long startTime, long endTime) {
        // Same as the single-device overload but with $in over several devices; the order is again
        // unspecified.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).in(deviceIdList)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).gte(startTime).lt(endTime));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("getDeviceFactorData - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }

    /**
     *          按时间降序取前 limit 笔
     * @param deviceId          设备号
     * @param factorCode        因子编码
     * @param colName           表名
     * @param limit             限制条数
     * @return                  dto 集合
     */
    protected List<DeviceFactorValueTimeDto> getFactorLatestStatData(String deviceId, String factorCode,
                                                                     String colName, int limit) {
        long inTime = System.currentTimeMillis();
        // There is no time bound, so every sample of this device and factor is sorted by
        // createDatetime. limit keeps the newest rows after that sort.
        Aggregation aggregation = Aggregation.newAggregation(
                match(Criteria
                        .where(fieldName.deviceId()).is(deviceId)
                        .and(fieldName.factorCode()).is(factorCode)),
                project(fieldName.deviceId(), fieldName.createDatetime(), fieldName.correctValue(),
                        "occurTime", "createTime", "updateTime"),
                sort(Sort.Direction.DESC, fieldName.createDatetime()),
                limit(limit)
        );

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        logger.info("getFactorLatestStatData - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        // Rows come back newest first, at most limit of them.
        List<BasicDBObject> basicDbObject = ar.getMappedResults();

        List<DeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
        basicDbObject.forEach(n -> {
            if (n != null) {
                // correctValue is read as a string and parsed, so a missing value gives null,
                // Double.parseDouble throws, and the whole call fails. The fourth constructor
                // argument is always null here.
                DeviceFactorValueTimeDto dto = new DeviceFactorValueTimeDto(n.getString(fieldName.deviceId()),
                        n.getLong(fieldName.createDatetime()), factorCode, null,
                        Double.parseDouble(n.getString(fieldName.correctValue())));
                // The casts need these fields stored as 64-bit integers or absent. An absent field
                // sets null, and an integer stored in another numeric type throws
                // ClassCastException.
                dto.setOccurTime((Long) n.get("occurTime"));
                dto.setCreateTime((Long) n.get("createTime"));
                dto.setUpdateTime((Long) n.get("updateTime"));
                dtoList.add(dto);
            }
        });
        return dtoList;
    }

    /**
     *          查询历史数据
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @param timeList          时间集合
     * @param direction         查询方向 asc/desc
     * @return                  实体集合
     */
    protected List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodeList,
                                                 String colName, List<Long> timeList, Sort.Direction direction) {
        // Single-device form of the list-based queryHistory; the factor filter is always applied
        // and createDatetime must equal one of timeList.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.factorCode()).in(factorCodeList)
                .and(fieldName.createDatetime()).in(timeList));
        query.with(Sort.by(new Sort.Order(direction, fieldName.createDatetime())));
        List<DeviceDataModel> dataList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("queryHistory - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return dataList;
    }

    /**
     *          每个因子指定日期最近一个采集点数据
     * @param time              截止时间
     * @param deviceId          设备号
     * @param factorCodeList    因子编码列表
     * @param colName           表名
     * @return                  实体集合
     */
    protected List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodeList, String colName) {
        // For each factor, fetches the full documents at the factor's newest sample time at or
        // before time, which is inclusive. This takes two steps: one aggregation finds the times,
        // then one query runs per factor.
        long inTime = System.currentTimeMillis();
        // The three consecutive match stages act together as one AND filter. Grouping by (device,
        // factor) with max keeps each factor's latest time. For example, with time=100, x sampled
        // at 90 and 50, and y at 80, the groups are (x,90) and (y,80), sorted as 90 then 80.
        Aggregation aggregation = Aggregation.newAggregation(
                match(Criteria.where(fieldName.deviceId()).is(deviceId)),
                match(Criteria.where(fieldName.createDatetime()).lte(time)),
                match(Criteria.where(fieldName.factorCode()).in(factorCodeList)),
                group(fieldName.deviceId(), fieldName.factorCode())
                        .max(fieldName.createDatetime()).as(fieldName.createDatetime()),
                project(fieldName.deviceId(), fieldName.factorCode(), fieldName.createDatetime()),
                sort(Sort.Direction.DESC, fieldName.createDatetime()));

        AggregationResults<BasicDBObject> ar = mongoTemplate.aggregate(aggregation, colName, BasicDBObject.class);
        // The logged cost covers only the first aggregation, not the per-factor lookups that
        // follow.
        logger.info("findLatestByTime - cost:{}. colName:{} aggregation:{}", System.currentTimeMillis() - inTime, colName, aggregation);
        List<DeviceDataModel> deviceDataModels = Lists.newArrayList();

        // One extra aggregation per factor fetches the documents at that exact timestamp. Every
        // document sharing it is added, and the output keeps the newest-first order of the groups.
        ar.forEach(n -> {
            MatchOperation matchOperationSecond = Aggregation.match(Criteria
                    .where(fieldName.deviceId()).is(deviceId)
                    .and(fieldName.factorCode()).is(n.getString(fieldName.factorCode()))
                    .and(fieldName.createDatetime()).is(n.getLong(fieldName.createDatetime())));
            Aggregation tempA = Aggregation.newAggregation(matchOperationSecond);
            AggregationResults<DeviceDataModel> dateAggregationResultsT = mongoTemplate.aggregate(tempA,
                    colName, DeviceDataModel.class);
            deviceDataModels.addAll(dateAggregationResultsT.getMappedResults());
        });

        return deviceDataModels;
    }

    /**
     *          小数保留
     * @param value         原始值
     * @param scale         保留位数
     * @param roundingMode  支持的模式
     * @return              Double
     */
    protected Double digitalProcessing(Double value, int scale, int roundingMode) {
        // A null or NaN value is passed back as null. An infinite value would make
        // BigDecimal.valueOf throw NumberFormatException.
        if (value == null || value.isNaN()) {
            return null;
        }
        // valueOf goes through Double.toString, so 2.675 stays 2.675 instead of its binary
        // expansion. With scale 2 and BigDecimal.ROUND_HALF_UP (4) it becomes 2.68.
        BigDecimal bd = BigDecimal.valueOf(value);
        // roundingMode is one of the int rounding constants of BigDecimal; any other value throws
        // IllegalArgumentException.
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }

    /**
     * 查询历史数据 根据时间
     * @param deviceId          设备号
     * @param factorCode        因子编码
     * @param colName           表名
     * @param time              具体日期
     * @return                  实体集合
     */
    protected List<DeviceDataModel> findByTime(String deviceId, String factorCode, String colName, long time) {
        // Matches one exact createDatetime, so it returns every stored row of that factor at that
        // instant, which may be more than one.
        long inTime = System.currentTimeMillis();
        Query query = Query.query(Criteria.where(fieldName.deviceId()).is(deviceId)
                .and(fieldName.factorCode()).is(factorCode)
                .and(fieldName.createDatetime()).is(time));
        List<DeviceDataModel> modelList = mongoTemplate.find(query, DeviceDataModel.class, colName);
        logger.info("findByTime - cost:{}. colName:{} query:{}", System.currentTimeMillis() - inTime, colName, query);
        return modelList;
    }


    /**
     *          格式化毫秒为 yyyy-MM-dd'T'HH:mm:ss
     * @param millis        millis
     * @return              date format
     */
    protected static String dateFormat(long millis) {
        // Formats in the JVM default time zone with no zone suffix; 0 in a UTC JVM gives
        // 1970-01-01T00:00:00.
        return DateFormatUtils.ISO_DATETIME_FORMAT.format(millis);
    }

    /**
     * 设置事件发布
     * @param applicationEventPublisher ApplicationEventPublisher
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        // Spring calls this after construction; until then eventPublisher is null for subclasses.
        eventPublisher = applicationEventPublisher;
    }
}
