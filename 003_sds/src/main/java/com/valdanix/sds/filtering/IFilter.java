package com.valdanix.sds.filtering;

import java.util.List;

/**
 * @Description: 过滤接口
 */
public interface IFilter {

    /**
     *
     * @param list 数据list
     * @return 过滤后的结果
     */
    FilterResult filter(List<Double> list);

    /**
     * 过滤算法类型
     */
    int getFilteringType();
}
