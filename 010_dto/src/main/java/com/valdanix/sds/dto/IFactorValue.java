/*
 * Get and set access to a factor's code, name and untyped value.
 */
package com.valdanix.sds.dto;

public interface IFactorValue {
    String getCode();

    void setCode(String code);

    String getName();

    void setName(String name);

    Object getValue();

    void setValue(Object value);
}
