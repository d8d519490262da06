/*
 * Mutable bean pairing one factor code with the TSDB fields stored for it. The list is kept by
 * reference as given, with no copy or null check.
 */
package com.valdanix.sds.dao.tsdb;

import java.util.List;

public class FactorCodeFields {
    private String factorCode;
    private List<TsdbField> fields;

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public List<TsdbField> getFields() {
        return fields;
    }

    public void setFields(List<TsdbField> fields) {
        this.fields = fields;
    }
}
