/*
 * Immutable description of one TSDB field: its FieldType, the factor code it belongs to and its
 * field name. All three are set only in the constructor and are never checked for null.
 */
package com.valdanix.sds.dao.tsdb;

import com.valdanix.sds.tsdb.FieldType;

public class TsdbField {

    private FieldType fieldType;
    private String factorCode;
    private String fieldName;

    public TsdbField(FieldType fieldType, String factorCode, String fieldName) {
        this.fieldType = fieldType;
        this.factorCode = factorCode;
        this.fieldName = fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public String getFieldName() {
        return fieldName;
    }
}
