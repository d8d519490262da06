/*
 * Lets callers read and replace a corrected value held as an untyped Object.
 */
package com.valdanix.sds.dto;

public interface ICorrect {
    Object getCorrectValue();

    void setCorrectValue(Object correctValue);
}
