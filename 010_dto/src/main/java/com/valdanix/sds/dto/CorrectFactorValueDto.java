/*
 * Pairs a factor's value with a separate corrected value, both untyped Objects, by extending the
 * plain factor-value DTO and exposing the correction through ICorrect.
 */
package com.valdanix.sds.dto;

public class CorrectFactorValueDto extends FactorValueDto implements ICorrect {

    private Object correctValue;

    public CorrectFactorValueDto() {
    }

    public CorrectFactorValueDto(String code, String name, Object value, Object correctValue) {
        super(code, name, value);
        this.correctValue = correctValue;
    }

    @Override
    public Object getCorrectValue() {
        return correctValue;
    }

    @Override
    public void setCorrectValue(Object correctValue) {
        this.correctValue = correctValue;
    }
}
