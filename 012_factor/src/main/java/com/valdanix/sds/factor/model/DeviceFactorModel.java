/*
 * JPA entity for the device_factor table, where each row defines one factor for one device type.
 * The unique constraint on device_type and factor_code lets a factor code repeat only across
 * different device types. The database assigns the id on insert, and the remaining columns are
 * read and written through plain getters and setters. New instances start with enableStatistics
 * and deleted set to false, so a row saved without setting them stores false rather than null.
 */
package com.valdanix.sds.factor.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * 设备要素模型
 */
@Entity
@Table(name = "device_factor", uniqueConstraints= @UniqueConstraint(columnNames={"device_type", "factor_code"}))
public class DeviceFactorModel implements Serializable {

    // IDENTITY generation leaves this null until the row is inserted; the database then fills it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Together with deviceType this must be unique, so saving a second row with the same pair
    // fails in the database.
    @Column(name = "factor_code")
    private String factorCode;

    @Column(name = "name")
    private String name;

    // This is a primitive int, so a factor whose type was never set is stored as 0.
    @Column(name = "factor_type")
    public int factorType;

    @Column(name = "formula")
    public String formula;

    @Column(name = "device_type")
    private String deviceType;

    // Nothing in this class fills the two timestamps; callers must set them before saving.
    @Column(name = "create_datetime")
    private Date createDatetime;

    @Column(name = "last_modify_datetime")
    private Date lastModifyDatetime;

    /** 访问路径 */
    @Column(name = "access_path")
    private String accessPath;

    /** 要素的值数据类型 */
    @Column(name = "value_type")
    private String valueType;

    // The default applies only to objects built in Java; the setter accepts null and overwrites
    // it.
    @Column(name = "enable_statistics")
    private Boolean enableStatistics = false;

    /** 是否已删除 (soft delete) */
    @Column(name = "is_deleted")
    private Boolean deleted = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFactorType() {
        return factorType;
    }

    public void setFactorType(int factorType) {
        this.factorType = factorType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Date getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(Date createDatetime) {
        this.createDatetime = createDatetime;
    }

    public Date getLastModifyDatetime() {
        return lastModifyDatetime;
    }

    public void setLastModifyDatetime(Date lastModifyDatetime) {
        this.lastModifyDatetime = lastModifyDatetime;
    }

    public String getAccessPath() {
        return accessPath;
    }

    public void setAccessPath(String accessPath) {
        this.accessPath = accessPath;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Boolean getEnableStatistics() {
        return enableStatistics;
    }

    public void setEnableStatistics(Boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
