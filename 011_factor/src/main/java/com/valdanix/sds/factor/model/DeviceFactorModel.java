/*
 * JPA entity for one factor definition of a device type, the row that FactorsCache looks up and
 * caches by device type and factor code. The unique constraint allows at most one row per such
 * pair, so that lookup can match no more than one row.
 */
package com.valdanix.sds.factor.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;

@Entity
@Table(name = "device_factor",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"device_type", "factor_code"})})
public class DeviceFactorModel implements Serializable {

    // Filled by the database identity column on insert; it is null on unsaved instances, including
    // the shared empty model that FactorsCache returns for a miss.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * 因子类型
     */
    @Column(name = "factor_type")
    public int factorType;
    /**
     * 公式
     */
    @Column(name = "formula")
    public String formula;
    /**
     * 因子编码
     */
    @Column(name = "factor_code")
    private String factorCode;
    /**
     * 因子名称
     */
    @Column(name = "name")
    private String name;
    /**
     * 设备类型code
     */
    @Column(name = "device_type")
    private String deviceType;
    /**
     * 创建时间
     */
    @Column(name = "create_datetime")
    private Date createDatetime;
    /**
     * 最后更新时间
     */
    @Column(name = "last_modify_datetime")
    private Date lastModifyDatetime;

    @Column(name = "access_path")
    private String accessPath;

    @Column(name = "value_type")
    private String valueType;

    // New instances start as false, but with field access JPA writes the column value over it, so
    // a row with a null column yields null.
    @Column(name = "enable_statistics")
    private Boolean enableStatistics = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // The shared empty model returns null here, as it does for every reference field.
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

    // Returns 0, not null, when no factor type was set, as on the shared empty model.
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

    // Returns the held Date itself, not a copy, so mutating it changes this entity's state.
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

    // Accepts null, which the entity then stores and returns as is.
    public void setEnableStatistics(Boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }
}
