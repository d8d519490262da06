package com.valdanix.sds.factor.constant;

/**
 * 过滤方式
 *
 */
public interface FilteringType {
    // 中值
    int MEDIAN = 0;
}
