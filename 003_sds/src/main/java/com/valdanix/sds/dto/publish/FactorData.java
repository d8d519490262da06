/*
 * Carries one collected factor reading (collection time, factor code, name and a value of any
 * type) as a serializable bean for publishing, filled through the constructor and changeable
 * through the setters.
 */
package com.valdanix.sds.dto.publish;

import java.io.Serializable;

/**
 * @descrption: 因子数据
 */
public class FactorData implements Serializable {

    //采集时间
    private Long time;

    //因子编码
    private String code;

    //因子名称
    private String name;

    //因子值
    private Object value;

    /**
     * No argument is checked, so any field may be null; value keeps whatever type the caller
     * passes, number or text alike.
     */
    public FactorData(Long time, String code, String name, Object value) {
        this.time = time;
        this.code = code;
        this.name = name;
        this.value = value;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
