/*
 * Stores and reads per-device, per-factor summary buckets (sum, max, min, first, last and count at
 * a datetime) in MongoDB, with one collection per time interval chosen through getCollectionName.
 * save upserts one document per deviceId, factorCode and datetime, after creating that
 * collection's indexes once. The read methods build aggregation pipelines that filter on device,
 * factor and a half-open [startTime, endTime) range, then sort by datetime. The paged reads share
 * initPageData to detect a next page, while group and covertToDeviceSummaryGroupData bundle rows
 * that share a timestamp.
 */
package com.valdanix.sds.dao;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.valdanix.sds.dto.DeviceSummaryGroupData;
import com.valdanix.sds.dto.DeviceSummaryGroupPageData;
import com.valdanix.sds.dto.FactorSummaryData;
import com.valdanix.sds.dto.MarkerData;
import com.valdanix.sds.dto.SummaryData;
import com.valdanix.sds.dto.SummaryGroupData;
import com.valdanix.sds.dto.SummaryGroupPageData;
import com.valdanix.sds.dto.SummaryHistoryData;
import com.valdanix.sds.dto.SummaryTimeValue;
import com.valdanix.sds.model.SummaryDataModel;
import com.valdanix.sds.util.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class MongoSummaryDao implements SummaryRepository {
	private final Logger logger = LoggerFactory.getLogger(MongoSummaryDao.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Collection names whose indexes this bean has already ensured; ensureIndex adds a name only
	 * after its index calls return, and nothing clears the set, so later saves to that collection
	 * skip index work.
	 */
	private CopyOnWriteArraySet<String> ensuredIndexedColNames = new CopyOnWriteArraySet<>(); 

	@Override
	public void save(FactorSummaryData data, Integer timeInterval) {
		String deviceId = data.getDeviceId();
		long datetime = data.getDatetime();
		SummaryDataModel model = new SummaryDataModel(data);
		// createTime is refreshed on every save, so it records the latest write of the bucket
		// rather than the first.
		model.setCreateTime(System.currentTimeMillis());
		Query query = new Query(Criteria.where("deviceId").is(data.getDeviceId()).and("factorCode")
				.is(data.getFactorCode()).and("datetime").is(datetime));
		Update update = new Update();
		update.set("sum", model.getSum());
		update.set("max", model.getMax());
		update.set("min", model.getMin());
		update.set("first", model.getFirst());
		update.set("last", model.getLast());
		update.set("count", model.getCount());
		update.set("createTime", model.getCreateTime());
		// A raw Update does not add the _class type hint that Spring Data writes on entity saves,
		// so it is set here by hand.
		update.set("_class", model.getClass().getName());
		
		final String collectionName = getCollectionName(timeInterval);

		// Indexes are ensured before the write so a newly created interval collection has them
		// from its first document.
		ensureIndex(collectionName);
		
		mongoTemplate.upsert(query, update, collectionName);
		logger.info("saved summary to db. deviceId:{} factorCoded:{} datetime:{} collectionName:{} update:{}",
				deviceId, data.getFactorCode(), datetime, collectionName, JSON.toJSONString(update));
	}

	/**
	 * Creates three background indexes, all with datetime descending: deviceId plus datetime,
	 * deviceId plus factorCode plus datetime, and datetime alone. The name is cached only after
	 * all three calls return, so a failure leaves it uncached and the next save tries again.
	 */
	private void ensureIndex(final String collectionName) {
		if (ensuredIndexedColNames.contains(collectionName)) {
			//don't waste time ensure index again
			return;
		}
		
		Index deviceTimeIndex = new Index("deviceId", Sort.Direction.ASC).on("datetime", Sort.Direction.DESC)
				.background().named("idx_device_time");
		mongoTemplate.indexOps(collectionName).ensureIndex(deviceTimeIndex);
		
		Index deviceFactorTimeIndex = new Index("deviceId",
				Sort.Direction.ASC).on("factorCode", Sort.Direction.ASC).on("datetime", Sort.Direction.DESC).background()
						.named("idx_device_factor_time");
		mongoTemplate.indexOps(collectionName).ensureIndex(deviceFactorTimeIndex);
		
		Index timeIndex = new Index("datetime", Sort.Direction.DESC).background().named("idx_time");
		mongoTemplate.indexOps(collectionName).ensureIndex(timeIndex);
		
		ensuredIndexedColNames.add(collectionName);
	}

	@Override
	public SummaryTimeValue findLatestData(String deviceId, String factorCode, Integer timeInterval) {
		if (deviceId == null) {
			return null;
		}
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode)),
				Aggregation.project("datetime", "sum", "max", "min", "first", "last", "count"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"), Aggregation.limit(1));
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation,
				getCollectionName(timeInterval), SummaryTimeValue.class);
		SummaryTimeValue data = result.getUniqueMappedResult();
		return data;
	}

	@Override
	public SummaryTimeValue findFirstData(String deviceId, String factorCode, Integer timeInterval) {
		if (deviceId == null) {
			return null;
		}
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode)),
				Aggregation.project("datetime", "sum", "max", "min", "first", "last", "count"),
				Aggregation.sort(Sort.Direction.ASC, "datetime"), Aggregation.limit(1));
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation,
				getCollectionName(timeInterval), SummaryTimeValue.class);
		SummaryTimeValue data = result.getUniqueMappedResult();
		return data;
	}

	@Override
	public List<SummaryTimeValue> findHistoryData(String deviceId, String factorCode, Integer timeInterval,
			Long startTime, Long endTime) {
		if (deviceId == null) {
			return new ArrayList<>();
		}
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.project("datetime", "sum", "max", "min", "first", "last", "count"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"));
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation,
				getCollectionName(timeInterval), SummaryTimeValue.class);
		List<SummaryTimeValue> data = result.getMappedResults();
		return data;
	}

	@Override
	public SummaryHistoryData findHistoryData(String deviceId, String factorCode, Integer timeInterval, Long startTime,
			Long endTime, String marker, Integer limit) {
		if (deviceId == null) {
			SummaryHistoryData historyData = new SummaryHistoryData();
			historyData.setHasNext(false);
			historyData.setMarker(null);
			historyData.setData(new ArrayList<>());
			return historyData;
		}
		int skip = 0;
		int pageNum = marker == null ? 1 : Integer.valueOf(marker);
		if (marker != null) {
			// Example: limit 10 and marker "3" give skip (3 - 1) * 10 = 20.
			skip = (pageNum - 1) * limit;
		}
		// Fetching limit + 1 rows lets initPageData tell whether another page exists without a
		// separate count query.
		Aggregation aggregation = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").is(factorCode)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.project("datetime", "sum", "max", "min", "first", "last", "count"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"), Aggregation.skip((long) skip),
				Aggregation.limit(limit + 1));
		AggregationResults<SummaryTimeValue> result = mongoTemplate.aggregate(aggregation,
				getCollectionName(timeInterval), SummaryTimeValue.class);
		// Copied into an ArrayList because initPageData removes the extra row in place.
		ArrayList<SummaryTimeValue> data = new ArrayList<>(result.getMappedResults());
		SummaryHistoryData historyData = new SummaryHistoryData();
		initPageData(data, historyData, limit, pageNum);
		historyData.setData(data);
		return historyData;
	}

	/**
	 * Decides paging from an over-fetched list: with limit 10, eleven rows set hasNext, make the
	 * marker pageNum + 1 and drop the eleventh row from the list itself; ten or fewer rows clear
	 * hasNext and the marker.
	 */
	private void initPageData(List<?> data, MarkerData pageData, Integer limit, Integer pageNum) {
		if (data.size() == limit + 1) {
			pageData.setHasNext(true);
			pageData.setMarker(String.valueOf(pageNum + 1));
			data.remove(data.size() - 1);
		} else {
			pageData.setHasNext(false);
			pageData.setMarker(null);
		}
	}

	@Override
	public SummaryGroupData findHistoryData(String deviceId, List<String> factorCodes, Integer timeInterval,
			Long startTime, Long endTime, String marker, Integer limit) {
		if (deviceId == null) {
			SummaryGroupData groupData = new SummaryGroupData();
			groupData.setHasNext(false);
			groupData.setMarker(null);
			groupData.setData(new ArrayList<>());
			return groupData;
		}
		int skip = 0;
		int pageNum = marker == null ? 1 : Integer.valueOf(marker);
		if (marker != null) {
			skip = (pageNum - 1) * limit;
		}
		String collectionName = getCollectionName(timeInterval);
		// The group stage yields one result per distinct (deviceCode, datetime) key, with those
		// fields inside _id; sort, skip and limit + 1 then choose this page's timestamps.
		Aggregation aggregation1 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"), Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip((long) skip), Aggregation.limit(limit + 1));
		AggregationResults<BasicDBObject> timeResult = mongoTemplate.aggregate(aggregation1, collectionName,
				BasicDBObject.class);
		List<BasicDBObject> timeList = timeResult.getMappedResults();
		ArrayList<Long> times = Lists.newArrayList();
		// getLong casts the datetime held in _id, so it must be stored as a 64-bit integer.
		timeList.forEach(n -> times.add(((Document) n.get("_id")).getLong("datetime")));
		SummaryGroupData groupData = new SummaryGroupData();
		// Must run before the second query: trimming the extra timestamp here keeps the rows
		// loaded below limited to this page.
		initPageData(times, groupData, limit, pageNum);
		// The descending datetime sort puts rows of one timestamp next to each other, which group
		// relies on.
		Aggregation aggregation2 = Aggregation.newAggregation(SummaryTimeValue.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes)
						.and("datetime").in(times)),
				Aggregation.project("factorCode", "datetime", "sum", "max", "min", "first", "last", "count"),
				Aggregation.sort(Sort.Direction.DESC, "datetime"));
		AggregationResults<SummaryData> result = mongoTemplate.aggregate(aggregation2, getCollectionName(timeInterval),
				SummaryData.class);
		ArrayList<SummaryData> data = new ArrayList<>(result.getMappedResults());
		groupData.setData(group(data));
		return groupData;
	}

	@Override
	public SummaryGroupPageData findHistoryPageData(String deviceId, List<String> factorCodes, Integer timeInterval,
			Long startTime, Long endTime, Integer pageNum, Integer limit) {
		if (deviceId == null) {
			SummaryGroupPageData groupPageData = new SummaryGroupPageData();
			groupPageData.setCount(0L);
			groupPageData.setData(new ArrayList<>());
			return groupPageData;
		}
		int skip = (pageNum - 1) * limit;
		String collectionName = getCollectionName(timeInterval);
		SummaryGroupPageData groupPageData = new SummaryGroupPageData();
		// Same grouping as the page query but with no skip or limit, so the size of its result is
		// the total; every group is loaded just to count it.
		Aggregation aggregation1 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"));
		AggregationResults<FactorSummaryData> timeResult1 = mongoTemplate.aggregate(aggregation1, collectionName,
				FactorSummaryData.class);
		Integer count = timeResult1.getMappedResults().size();
		groupPageData.setCount(new Long(count));
		Aggregation aggregation2 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"), Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip((long) skip), Aggregation.limit(limit));
		AggregationResults<BasicDBObject> timeResult2 = mongoTemplate.aggregate(aggregation2, collectionName,
				BasicDBObject.class);
		List<BasicDBObject> timeList = timeResult2.getMappedResults();
		ArrayList<Long> times = Lists.newArrayList();
		timeList.forEach(n -> times.add(((Document) n.get("_id")).getLong("datetime")));
		List<List<SummaryData>> data = new ArrayList<>();
		// Runs one aggregation per timestamp, so the inner lists follow the newest-first order of
		// times.
		for (Long time : times) {
			Aggregation aggregation3 = Aggregation.newAggregation(SummaryData.class,
					Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode").in(factorCodes)
							.and("datetime").is(time)),
					Aggregation.sort(Sort.Direction.DESC, "datetime"),
					Aggregation.project("factorCode", "datetime", "sum", "max", "min", "first", "last", "count"));
			AggregationResults<SummaryData> result = mongoTemplate.aggregate(aggregation3, collectionName, SummaryData.class);
			List<SummaryData> values = new ArrayList<>(result.getMappedResults());
			data.add(values);
		}
		groupPageData.setData(data);
		return groupPageData;
	}

	@Override
	public DeviceSummaryGroupPageData findMultiDeviceHistoryPageData(List<String> deviceIds, List<String> factorCodes, 
			Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit) {
		
		DeviceSummaryGroupPageData groupPageData = new DeviceSummaryGroupPageData();
		if (deviceIds == null) {
			groupPageData.setCount(0L);
			groupPageData.setData(new ArrayList<>());
			return groupPageData;
		}
		
		String collectionName = getCollectionName(timeInterval);
		
		//count日期个数
		Aggregation aggregation1 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(createDeviceCriteria(deviceIds, factorCodes)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"));
		AggregationResults<FactorSummaryData> ar1 = mongoTemplate.aggregate(aggregation1, collectionName,
				FactorSummaryData.class);
		int count = ar1.getMappedResults().size();
		groupPageData.setCount((long) count);
		
		//获取分页的日期
		int skip = (pageNum - 1) * limit;
		// Picks the timestamps for page pageNum; for example pageNum 3 with limit 5 skips 10
		// groups and keeps the next 5.
		Aggregation aggregation2 = Aggregation.newAggregation(FactorSummaryData.class,
				Aggregation.match(createDeviceCriteria(deviceIds, factorCodes)
						.and("datetime").gte(startTime).lt(endTime)),
				Aggregation.group("deviceCode", "datetime"), Aggregation.sort(Sort.Direction.DESC, "datetime"),
				Aggregation.skip((long) skip), Aggregation.limit(limit));
		AggregationResults<BasicDBObject> ar2 = mongoTemplate.aggregate(aggregation2, collectionName,
				BasicDBObject.class);
		List<BasicDBObject> ar2ResultList = ar2.getMappedResults();
		ArrayList<Long> datetimeList = Lists.newArrayList();
		ar2ResultList.forEach(n -> datetimeList.add(((Document) n.get("_id")).getLong("datetime")));
		// Loads rows at any of the page's timestamps, so a timestamp chosen through one device
		// also brings in rows of the other listed devices at that same time.
		Criteria pageCriteria = createDeviceCriteria(deviceIds, factorCodes).and("datetime").in(datetimeList);
		Sort sort = Sort.by(Sort.Direction.DESC, "datetime");
		
		Query pageQuery = Query.query(pageCriteria).with(sort);
		List<SummaryDataModel> models = mongoTemplate.find(pageQuery, SummaryDataModel.class, collectionName);
		
		groupPageData.setData(covertToDeviceSummaryGroupData(models));
		
		return groupPageData;
	}

	/**
	 * Null or empty deviceIds leave out the deviceId condition, so only factorCode limits the
	 * match.
	 */
	private Criteria createDeviceCriteria(List<String> deviceIds, List<String> factorCodes) {
		if (deviceIds == null || deviceIds.size() == 0) {
			return Criteria.where("factorCode").in(factorCodes);
		} else {
			return Criteria.where("deviceId").in(deviceIds).and("factorCode").in(factorCodes);
		}
	}

	/**
	 * Groups rows by deviceId and datetime; the map only finds an existing group while the list
	 * keeps the order in which each pair first appears, so the newest-first order of the input
	 * carries over.
	 */
	private List<DeviceSummaryGroupData> covertToDeviceSummaryGroupData(List<SummaryDataModel> models) {
		List<DeviceSummaryGroupData> data = new ArrayList<>();
		
		Map<String, DeviceSummaryGroupData> map = new HashMap<>();
		for (SummaryDataModel model : models) {
			String deviceId = model.getDeviceId();;
			long datetime = model.getDatetime();
			String key = deviceId + datetime;
			
			DeviceSummaryGroupData groupData = map.get(key);
			if (groupData == null) {
				groupData = new DeviceSummaryGroupData();
				// Only deviceId is set on the group; each SummaryData added to it carries its own
				// datetime.
				groupData.setDeviceId(deviceId);
				
				map.put(key, groupData);
				data.add(groupData);
			}
			
			SummaryData summaryData = new SummaryData();;
			summaryData.setFactorCode(model.getFactorCode());
			summaryData.setCount(model.getCount());
			summaryData.setDatetime(model.getDatetime());
			summaryData.setFirst(model.getFirst());
			summaryData.setLast(model.getLast());
			summaryData.setMax(model.getMax());
			summaryData.setMin(model.getMin());
			summaryData.setSum(model.getSum());
			
			groupData.addSummaryData(summaryData);
		}
		
		return data;
	}

	@Override
	public List<FactorSummaryData> find(String deviceId, String factorCode, Integer timeInterval, Long startTime,
			Long endTime) {
		if (deviceId == null) {
			return new ArrayList<>();
		}
		MatchOperation match = Aggregation.match(Criteria.where("deviceId").is(deviceId).and("factorCode")
				.is(factorCode).and("datetime").gte(startTime).lt(endTime));
		ProjectionOperation project = Aggregation.project("datetime", "sum", "factorCode", "deviceId", "max", "min",
				"first", "last", "count");
		SortOperation sort = Aggregation.sort(Sort.Direction.ASC, "datetime");
		Aggregation aggregation = Aggregation.newAggregation(FactorSummaryData.class,
				new AggregationOperation[]{match, project, sort});
		String col = getCollectionName(timeInterval);
		AggregationResults<FactorSummaryData> result = mongoTemplate.aggregate(aggregation, col,
				FactorSummaryData.class);
		return result.getMappedResults();
	}

	/**
	 * Splits a datetime-sorted list into runs of equal datetime, starting a new inner list when
	 * the value changes: times 30, 30, 20 become [[30, 30], [20]]. Equal times that are not
	 * adjacent land in separate lists.
	 */
	private List<List<SummaryData>> group(List<SummaryData> data) {
		List<List<SummaryData>> groupData = new ArrayList<>();
		long timestamp = 0;
		List<SummaryData> dataList = new ArrayList<>();
		for (SummaryData summaryData : data) {
			if (timestamp != summaryData.getDatetime()) {
				dataList = new ArrayList<>();
				timestamp = summaryData.getDatetime();
				groupData.add(dataList);
			}
			dataList.add(summaryData);
		}
		return groupData;
	}

	/**
	 * Each time interval maps to its own collection through NameUtil, so all reads and writes for
	 * an interval use the same collection.
	 */
	private String getCollectionName(Integer timeInterval) {
		return NameUtil.getDsmsCollectionName(timeInterval);
	}
}
