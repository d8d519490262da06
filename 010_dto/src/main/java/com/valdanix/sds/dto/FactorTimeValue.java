package com.valdanix.sds.dto;

/**
 * The latest value of a factor and its time (epoch ms).
 */
public class FactorTimeValue {

    private Long time;
    private Object value;

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
