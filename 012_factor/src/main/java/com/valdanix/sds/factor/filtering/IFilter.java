package com.valdanix.sds.factor.filtering;

import java.util.List;

// 修正算法
public interface IFilter {

    // 执行
    // 返回需要修正的值，得到修正算法的值
    public FilterResult filter(List<Double> items);

    // 支持哪种类型，见 FilteringType
    public int getFilteringType();
}
