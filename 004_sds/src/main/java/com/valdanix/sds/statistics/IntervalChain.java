/*
 * Turns the configured list of interval names into an ordered chain of TimeIntervalType values and
 * answers neighbour queries on that chain. These queries decide which summary interval follows a
 * finished one. init must run before any query, because every other method reads intervalChains; a
 * null or empty config leaves the chain empty.
 */
package com.valdanix.sds.statistics;

import com.valdanix.sds.api.constant.TimeIntervalType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntervalChain {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntervalChain.class);

    private final List<String> chains;

    private List<TimeIntervalType> intervalChains;

    public IntervalChain(List<String> chains) {
        this.chains = chains;
    }

    @PostConstruct
    public void init() {
        intervalChains = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(chains)) {
            for (String chain : this.chains) {
                intervalChains.add(TimeIntervalType.getType(chain));
            }
        }
        LOGGER.info(">>>>> dsms interval chain:{}", intervalChains);
    }


    /**
     * 获取指定时间间隔的前一个时间间隔
     *
     * @param timeInterval 指定时间间隔
     * @return 前一个时间间隔
     */
    public TimeIntervalType getPreIntervalType(Integer timeInterval) {
        int preIndex = -1;
        TimeIntervalType intervalType = TimeIntervalType.getType(timeInterval.intValue());
        // Example with chain [HOUR, DAY, MONTH] and DAY: at i=0 preIndex is set to 0, and at i=1
        // the match breaks the loop, so HOUR is returned. For HOUR the loop breaks at once and
        // preIndex stays -1.
        for (int i = 0; i < intervalChains.size(); i++) {
            TimeIntervalType type = intervalChains.get(i);
            if (type == intervalType) {
                break;
            }
            // 记录该间隔的前一个间隔的数组下标
            preIndex = i;
        }
        // 不存在前一个间隔则为该间隔为最小间隔，返回null
        if (preIndex < 0 || !intervalChains.contains(intervalType)) {
            return null;
        }
        return intervalChains.get(preIndex);
    }

    /**
     * 获取指定时间间隔的下个时间间隔
     *
     * @param timeInterval 指定时间间隔
     * @return 下个时间间隔
     */
    public TimeIntervalType getNextIntervalType(Integer timeInterval){
        // Starting at size means an interval not in the chain falls through to null. The last
        // entry does too: MONTH in [HOUR, DAY, MONTH] gives index 3.
        int nextIndex = intervalChains.size();
        TimeIntervalType intervalType = TimeIntervalType.getType(timeInterval.intValue());
        for (int i = 0; i < intervalChains.size(); i++) {
            TimeIntervalType type = intervalChains.get(i);
            if (type == intervalType) {
                nextIndex = i + 1;
                break;
            }
        }
        // 不存在下个间隔则为该间隔为最大间隔，返回null
        if (nextIndex >= intervalChains.size()) {
            return null;
        }
        return intervalChains.get(nextIndex);
    }

    /**
     * 获取第一个时间间隔
     *
     * @return 第一个时间间隔
     */
    public TimeIntervalType getFirstIntervalType() {
        // Throws IndexOutOfBoundsException when the chain is empty.
        return intervalChains.get(0);
    }

    /**
     * 配置项中是否包含某个时间间隔
     *
     * @param timeInterval 目标时间间隔
     * @return true：配置了该时间间隔；false：未配置
     */
    public boolean contains(Integer timeInterval) {
        TimeIntervalType intervalType = TimeIntervalType.getType(timeInterval.intValue());
        for (TimeIntervalType t : intervalChains) {
            if (t == intervalType) {
                return true;
            }
        }
        return false;
    }
}
