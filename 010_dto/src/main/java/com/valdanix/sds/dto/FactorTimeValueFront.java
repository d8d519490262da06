package com.valdanix.sds.dto;

/**
 * The latest value of a factor as shown to users: formatted time, factor name and value.
 */
public class FactorTimeValueFront {

    private String time;
    private String name;
    private Object value;

    public FactorTimeValueFront(String time, String name, Object value) {
        this.time = time;
        this.name = name;
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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
