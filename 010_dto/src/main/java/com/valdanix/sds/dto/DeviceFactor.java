/*
 * Serializable description of a factor that a device type reports: its code, display name, numeric
 * aggregation type and that type's name, a formula, audit dates, and flags for statistics and
 * deletion. Every member is a plain getter or setter, so nothing here validates values or keeps
 * factorType and factorTypeName in step.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;
import java.util.Date;

public class DeviceFactor implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 2332318401044520212L;

    /**
     * The FACTOR_TYPE_* constants are the values expected in factorType, but setFactorType does
     * not enforce them, so any Integer, including null, can be stored.
     */
    public static final int FACTOR_TYPE_NONE = 0;
    public static final int FACTOR_TYPE_AVG = 1;
    public static final int FACTOR_TYPE_DIF = 2;
    public static final int FACTOR_TYPE_SUM = 3;

    private Long id;
    private String factorCode;
    private String name;
    private Integer factorType;
    /**
     * Stored apart from factorType, so the two agree only if the caller sets both.
     */
    private String factorTypeName;
    private String formula;
    private String deviceType;
    private Date createDatetime;
    private Date lastModifyDatetime;
    /**
     * New instances start with statistics disabled, while deleted starts as null, so code reading
     * getDeleted must handle null as well as true and false.
     */
    private Boolean enableStatistics = false;
    private Boolean deleted;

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

    public Integer getFactorType() {
        return factorType;
    }

    public void setFactorType(Integer factorType) {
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

    public String getFactorTypeName() {
        return factorTypeName;
    }

    public void setFactorTypeName(String factorTypeName) {
        this.factorTypeName = factorTypeName;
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
