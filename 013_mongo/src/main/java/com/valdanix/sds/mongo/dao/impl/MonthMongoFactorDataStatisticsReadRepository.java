/*
 * Answers raw-data statistics for one device and factor when readings are stored in one MongoDB
 * collection per month. Each public range query splits the requested time range into month pieces
 * with DateUtil.splitBetweenMonth. It then runs the inherited per-collection overload against the
 * collection named by ColNameUtil.getColName for each piece's start, and folds the partial answers
 * into one result. Sums and counts are added, and max and min keep the extreme non-null value.
 * dataOfRaw merges per-factor statistics from every month before returning them in the caller's
 * factor order.
 */
package com.valdanix.sds.mongo.dao.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.FactorBaseStatisticsData;
import com.valdanix.sds.mongo.dto.ValueMap;
import com.valdanix.sds.mongo.util.ColNameUtil;
import com.valdanix.sds.mongo.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.stereotype.Repository;

/**
 * The bean exists only when the MongoDB read-storage flag is the string true and sds.split.month
 * is true, which it defaults to when unset.
 */
@Repository
@ConditionalOnExpression("'${sds.read.storage.databases.mongodb.enabled}'.equals('true') and ${sds.split.month:true}")
public class MonthMongoFactorDataStatisticsReadRepository extends AbstractMongoFactorDataStatisticsReadRepository{

	@Autowired
	public MonthMongoFactorDataStatisticsReadRepository(MongoTemplate mongoTemplate) {
		super(mongoTemplate);
	}

	@Override
	public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		// Pieces come back oldest first, each with its own start and end. A range from the 20th of
		// one month to the 10th of the next yields two queries against two collections.
		List<DateUtil.TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Sort.Direction.ASC);

		double value = 0;
		for(DateUtil.TimeInMonth timeInMonth : timeList){
			value += sumOfRaw(
					deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd()
			);
		}

		// The month totals are added as plain doubles, and only the final sum goes through
		// digitalProcessing.
		return digitalProcessing(value, 2, 4);
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		// This sum has already been through digitalProcessing, and the quotient is processed once
		// more. With no readings the count is 0, and double division of 0 by 0 gives NaN rather
		// than throwing.
		final double sum = sumOfRaw(deviceId, factorCode, startTime, endTime);
		long count = countOfRaw(deviceId, factorCode, startTime, endTime);
		double avg = sum / count;
		return digitalProcessing(avg, 2, 4);
	}

	/**
	 * Count counterpart of sumOfRaw, using the same month split and per-collection call; it is
	 * used only by avgOfRaw.
	 */
	private long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<DateUtil.TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Sort.Direction.ASC);

		long value = 0;
		for(DateUtil.TimeInMonth timeInMonth : timeList){
			value += countOfRaw(
					deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd()
			);
		}

		return value;
	}

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<DateUtil.TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Sort.Direction.ASC);
		Double max = null;
		for(DateUtil.TimeInMonth timeInMonth : timeList){
			Double value = maxOfRaw(
					deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd()
			);

			// Months with no data return null and are skipped, so they never drag the maximum
			// toward zero. For month results null, 5.0 and 3.0 the answer is 5.0.
			if(value == null){
				continue;
			}

			if(max == null){
				max = value;
				continue;
			}

			max = Math.max(max, value);
		}

		// When every month was empty, the method reports 0 instead of null.
		return max == null ? 0d : max;
	}

	@Override
    public Double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		List<DateUtil.TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Sort.Direction.ASC);
		Double min = null;
		for(DateUtil.TimeInMonth timeInMonth : timeList){
			Double value = minOfRaw(
					deviceId, factorCode, ColNameUtil.getColName(timeInMonth.getStart()),
					timeInMonth.getStart(), timeInMonth.getEnd()
			);

			// Same null handling as maxOfRaw, but if no month has data the method returns null,
			// not 0.
			if(value == null){
				continue;
			}

			if(min == null){
				min = value;
				continue;
			}

			min = Math.min(min, value);
		}

		return min;
    }

	@Override
    public Double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		// Only the collection for startTime's month is read, so the range is not split across
		// months; a null result becomes 0.
		Double min = minOfDay(deviceId, factorCode, ColNameUtil.getColName(startTime), startTime, endTime);
        return min == null ? 0 : min;
    }

	@Override
    public Double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
		Double max = maxOfDay(deviceId, factorCode, ColNameUtil.getColName(startTime), startTime, endTime);
        return max == null ? 0 : max;
    }

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, long startTime, long endTime){
		List<DateUtil.TimeInMonth> timeList = DateUtil.splitBetweenMonth(startTime, endTime, Sort.Direction.ASC);

		List<MapReduceResults<ValueMap>> models = new ArrayList<>();
		for(DateUtil.TimeInMonth timeInMonth : timeList){
			// Each month collection is queried with the full requested startTime and endTime, not
			// with the piece's own bounds.
			models.add(dataOfRaw(deviceId, factorCodeList, ColNameUtil.getColName(timeInMonth.getStart()), startTime, endTime));
		}

		// Keyed by factor code, this accumulates one statistics object per factor across all month
		// results. The first object seen is stored as is, and later ones are merged into it.
		Map<String, FactorBaseStatisticsData> map = Maps.newHashMap();
		for(MapReduceResults<ValueMap> valueMaps : models){
			for(ValueMap valueMap : valueMaps){
				FactorBaseStatisticsData now = valueMap.getValue();

				if(now == null){
					continue;
				}

				FactorBaseStatisticsData pre = map.get(now.getFactorCode());
				if(pre == null){
					map.put(now.getFactorCode(), now);
					continue;
				}
				now = mergeStatisticsData(now, pre);

				map.put(now.getFactorCode(), now);
			}
		}

		List<DeviceFactorStatisticsData> list = Lists.newArrayList();
		// Output follows factorCodeList order. Codes with no data are left out, and a code listed
		// twice appears twice.
		for(String factorCode : factorCodeList){
			FactorBaseStatisticsData data = map.get(factorCode);
			if(data == null){
				continue;
			}

			list.add(data.convertTo());
		}

		return list;
	}

	/**
	 * Folds now into pre in place and returns pre, so the existing map entry is the one updated.
	 * For example, pre with count 10, sum 50, min 1, max 9 and now with count 5, sum 20, min 0,
	 * max 12 give count 15, sum 70, min 0, max 12.
	 */
	private FactorBaseStatisticsData mergeStatisticsData(FactorBaseStatisticsData now, FactorBaseStatisticsData pre){
		pre.setCount(now.getCount() + pre.getCount());
		pre.setSumValue(now.getSumValue() + pre.getSumValue());
		pre.setMinValue(Math.min(now.getMinValue(), pre.getMinValue()));
		pre.setMaxValue(Math.max(now.getMaxValue(), pre.getMaxValue()));
		return pre;
	}

}
