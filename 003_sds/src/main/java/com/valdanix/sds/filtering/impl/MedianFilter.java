/*
 * Replaces the value at the middle index of a list with the sorted value at that index, keeping
 * every other element in place.
 */
package com.valdanix.sds.filtering.impl;

import com.valdanix.sds.filtering.FilterResult;
import com.valdanix.sds.filtering.IFilter;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 *
 *  异常特征剔除法使用-中位数过滤算法
 *
 */
@Component("filteringMedianFilter")
public class MedianFilter implements IFilter {

    @Override
    public FilterResult filter(List<Double> items) {
        // 将list转换为数组
        int median = items.size() / 2;
        Double[] copied = items.toArray(new Double[0]);
        Double[] sorted = new Double[copied.length];
        // 拷贝原数组
        System.arraycopy(copied, 0, sorted, 0, copied.length);
        // 正向排序
        Arrays.sort(sorted);
        // Example: [5, 1, 3, 9] has median index 2 and sorted form [1, 3, 5, 9], so the result is
        // [5, 1, 5, 9].
        copied[median] = sorted[median];

        return new FilterResult(Arrays.asList(median),Arrays.asList(copied));
    }

    @Override
    public int getFilteringType() {
        return 0;
    }
}
