/*
 * Serializable mutable holder of one factor's code, name and value, implementing IFactorValue. The
 * value is an untyped Object, so it can hold a number, text or anything else the caller puts in.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;

/**
 * Code, name and value of one factor.
 */
public class FactorValueDto implements IFactorValue, Serializable {

    private String code;
    private String name;
    private Object value;

    public FactorValueDto() {
    }

    /**
     * Sets all three fields at once; the no-argument constructor leaves them null for setters to
     * fill.
     */
    public FactorValueDto(String code, String name, Object value) {
        this.code = code;
        this.name = name;
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }
}
