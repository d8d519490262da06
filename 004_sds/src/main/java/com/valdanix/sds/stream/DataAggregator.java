/*
 * Folds a stream of per-factor summary records into one running aggregate that keeps min, max,
 * sum, count and the latest value.
 */
package com.valdanix.sds.stream;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.dto.FactorSummaryData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 数据聚合转化器
 */
@Component
public class DataAggregator {
    Logger logger = LoggerFactory.getLogger(DataAggregator.class);
    public FactorSummaryData aggregate(FactorSummaryData value, FactorSummaryData aggregate) {
        try {
            if (aggregate == null && value == null) {
                return null;
            } else if (aggregate == null) {
                return copy(value);
            } else if (value.getDatetime() <= aggregate.getDatetime()) {
                logger.warn("record is lag, value:{} aggregate:{}",
                        JSON.toJSONString(value), JSON.toJSONString(aggregate));
                return aggregate;
            }
            aggregate.setMin(
                    aggregate.getMin() >= value.getMin() ? value.getMin() : aggregate.getMin());
            aggregate.setMax(
                    aggregate.getMax() >= value.getMax() ? aggregate.getMax() : value.getMax());
            // Example: an aggregate with min 3, max 9, sum 20 and count 4, merged with min 2, max
            // 7, sum 5 and count 1, gives min 2, max 9, sum 25 and count 5; first is kept.
            aggregate.setSum(aggregate.getSum() + value.getSum());
            aggregate.setLast(value.getLast());
            aggregate.setCount(aggregate.getCount() + value.getCount());
        } catch (Exception e) {
            logger.info("汇总数据发生异常",e);
        }
        return aggregate;
    }

    private FactorSummaryData copy(FactorSummaryData value) {
        FactorSummaryData aggregate = new FactorSummaryData();
        aggregate.setDeviceId(value.getDeviceId());
        aggregate.setFactorCode(value.getFactorCode());
        aggregate.setLast(value.getLast());
        aggregate.setFirst(value.getFirst());
        aggregate.setSum(value.getSum());
        aggregate.setMax(value.getMax());
        aggregate.setMin(value.getMin());
        aggregate.setCount(value.getCount());
        aggregate.setDatetime(value.getDatetime());
        return aggregate;
    }
}
