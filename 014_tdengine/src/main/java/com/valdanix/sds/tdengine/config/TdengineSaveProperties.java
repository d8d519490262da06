/*
 * Holds the sds.save.tdengine settings, which Spring binds through the setters: a cap on records
 * per save, an auto-create-table switch and a database keep time in minutes.
 */
package com.valdanix.sds.tdengine.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("sds.save.tdengine")
public class TdengineSaveProperties {
    /**
     * 每次保存到tdengine记录数上限
     */
    private Integer maxRecordsOnceTime;

    /**
     * 保存数据时自动创建表
     */
    private Boolean saveOnAutoCreateTable;

    /**
     * 创建database的keep参数：表保存时间。单位分钟。
     */
    private Long dbKeepMinutes;

    /**
     * All three fields are boxed, so a key left unset reads back as null, and a caller that
     * unboxes it gets NullPointerException.
     */
    public Integer getMaxRecordsOnceTime() {
        return maxRecordsOnceTime;
    }

    public void setMaxRecordsOnceTime(Integer maxRecordsOnceTime) {
        this.maxRecordsOnceTime = maxRecordsOnceTime;
    }

    public Boolean getSaveOnAutoCreateTable() {
        return saveOnAutoCreateTable;
    }

    public void setSaveOnAutoCreateTable(Boolean saveOnAutoCreateTable) {
        this.saveOnAutoCreateTable = saveOnAutoCreateTable;
    }

    public Long getDbKeepMinutes() {
        return dbKeepMinutes;
    }

    public void setDbKeepMinutes(Long dbKeepMinutes) {
        this.dbKeepMinutes = dbKeepMinutes;
    }
}
