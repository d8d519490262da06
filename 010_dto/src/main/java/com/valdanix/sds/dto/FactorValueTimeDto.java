/*
 * Extends the factor code, name and value with a data time and three further timestamps. It
 * implements ITime only through the time accessors.
 */
package com.valdanix.sds.dto;

/**
 * A factor value at a time. occurTime, createTime and updateTime are epoch ms and stay null unless
 * set.
 */
public class FactorValueTimeDto extends FactorValueDto implements ITime {

    /**
     * Of the four timestamps, this is the only one exposed through ITime; the other three have
     * plain accessors only.
     */
    private Long time;
    private Long occurTime;
    private Long createTime;
    private Long updateTime;

    public FactorValueTimeDto() {
    }

    /**
     * Fills time and, through the superclass constructor, code, name and value; the other three
     * timestamps are left for their setters.
     */
    public FactorValueTimeDto(Long time, String code, String name, Object value) {
        super(code, name, value);
        this.time = time;
    }

    @Override
    public Long getTime() {
        return time;
    }

    @Override
    public void setTime(Long time) {
        this.time = time;
    }

    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
