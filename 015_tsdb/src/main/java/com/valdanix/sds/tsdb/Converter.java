/*
 * Contract for converting field values between their input form, stored form and readable text,
 * and for adding stored values to a Datapoint.
 */
package com.valdanix.sds.tsdb;

import com.baidubce.services.tsdb.model.Datapoint;

import java.util.Objects;

/**
 * 字段值转换器
 *
 * @param <T> 存库使用的类型
 */
public interface Converter<T> {

    /**
     * 转换为存库使用类型
     */
    T convert(Object value);

    /**
     * 将存库类型转换为人能看得懂的类型
     */
    default String  reverse(Object value) {
        return String.valueOf(value);
    }

    /**
     * 标识
     */
    String type();

    /**
     * 添加到数据点中
     * @return 是否被添加
     */
    boolean appendValue(Datapoint datapoint, Long timestamp, Object value);

    /**
     * By default any value except null and the empty string is accepted.
     */
    default boolean deducible(Object source) {
        return source != null && !Objects.equals("", source);
    }
}
