/*
 * Replaces the value at the middle position with the median of all values, keeps the rest in input
 * order, and reports that position as the only fixed index.
 */
package com.valdanix.sds.factor.filtering.impl;

import com.valdanix.sds.factor.constant.FilteringType;
import com.valdanix.sds.factor.filtering.FilterResult;
import com.valdanix.sds.factor.filtering.IFilter;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

// 中值过滤
@Component
public class MedianFilter implements IFilter {

    @Override
    public FilterResult filter(List<Double> items) {
        int median = items.size() / 2;

        Double[] copied = items.toArray(new Double[0]);
        Double[] sorted = new Double[copied.length];

        // Sorting a separate array keeps copied in input order.
        System.arraycopy(copied, 0, sorted, 0, copied.length);

        Arrays.sort(sorted);

        // For [5, 100, 7]: position 1, sorted [5, 7, 100], result [5, 7, 7]. Even sizes use the
        // upper middle, and an empty list throws here.
        copied[median] = sorted[median];

        return new FilterResult(Arrays.asList(median), Arrays.asList(copied));
    }

    @Override
    public int getFilteringType() {
        return FilteringType.MEDIAN;
    }

}
