/*
 * Extends the factor summary record with a creation time. The copying constructor takes nine
 * summary fields but leaves createTime null. toSummaryData returns this same object upcast rather
 * than a copy, so changes made through the result affect this object.
 */
package com.valdanix.sds.model;

import com.valdanix.sds.dto.FactorSummaryData;
import com.valdanix.sds.dto.SummaryData;

public class SummaryDataModel extends FactorSummaryData {
    private Long createTime;

    public SummaryDataModel(){

    }

    public SummaryDataModel(FactorSummaryData factorSummaryData){
        setDeviceId(factorSummaryData.getDeviceId());
        setMax(factorSummaryData.getMax());
        setMin(factorSummaryData.getMin());
        setFirst(factorSummaryData.getFirst());
        setLast(factorSummaryData.getLast());
        setCount(factorSummaryData.getCount());
        setFactorCode(factorSummaryData.getFactorCode());
        setSum(factorSummaryData.getSum());
        setDatetime(factorSummaryData.getDatetime());
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public SummaryData toSummaryData(){
        return this;
    }
}
