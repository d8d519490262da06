/*
 * JPA entity for the device_filtering_config table, where each row configures filtering for one
 * device code. A row holds a numeric filtering type, a list of factor codes packed into one text
 * column, and two numeric ranges named source and target. Every field uses a wrapper type, so any
 * of them may be null when unset. The id uses the default generation strategy, which the JPA
 * provider chooses.
 */
package com.valdanix.sds.factor.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "device_filtering_config")
@Entity
public class DeviceFilteringConfigModel {

    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "device_code")
    private String deviceCode;

    /**
     * This is a boxed Integer, so it may be null; the meaning of each value is not defined in this
     * class.
     */
    @Column(name = "filtering_type")
    private Integer filteringType;

    /**
     * All factor codes share this single column of up to 2000 characters; splitting it into codes
     * is left to its readers.
     */
    @Column(name = "factor_codes", length = 2000)
    private String factorCodes;

    /**
     * The bounds are Double wrappers, so a missing bound is null rather than 0, and nothing here
     * checks that low does not exceed high.
     */
    @Column(name = "source_region_low")
    private Double sourceRegionLow;
    @Column(name = "source_region_high")
    private Double sourceRegionHigh;
    @Column(name = "target_region_low")
    private Double targetRegionLow;
    @Column(name = "target_region_high")
    private Double targetRegionHigh;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public Integer getFilteringType() {
        return filteringType;
    }

    public void setFilteringType(Integer filteringType) {
        this.filteringType = filteringType;
    }

    public String getFactorCodes() {
        return factorCodes;
    }

    public void setFactorCodes(String factorCodes) {
        this.factorCodes = factorCodes;
    }

    public Double getSourceRegionLow() {
        return sourceRegionLow;
    }

    public void setSourceRegionLow(Double sourceRegionLow) {
        this.sourceRegionLow = sourceRegionLow;
    }

    public Double getSourceRegionHigh() {
        return sourceRegionHigh;
    }

    public void setSourceRegionHigh(Double sourceRegionHigh) {
        this.sourceRegionHigh = sourceRegionHigh;
    }

    public Double getTargetRegionLow() {
        return targetRegionLow;
    }

    public void setTargetRegionLow(Double targetRegionLow) {
        this.targetRegionLow = targetRegionLow;
    }

    public Double getTargetRegionHigh() {
        return targetRegionHigh;
    }

    public void setTargetRegionHigh(Double targetRegionHigh) {
        this.targetRegionHigh = targetRegionHigh;
    }
}
