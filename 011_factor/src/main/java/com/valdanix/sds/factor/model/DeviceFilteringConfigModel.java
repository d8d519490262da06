/*
 * JPA entity for a device's filtering configuration, holding a filtering type, factor codes and
 * source and target low and high bounds per device code. Unlike device_factor, this table declares
 * no unique constraint, so several rows can share a device code.
 */
package com.valdanix.sds.factor.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Table(name = "device_filtering_config")
@Entity
public class DeviceFilteringConfigModel {
    /**
     * With no strategy given, the persistence provider chooses how ids are generated.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "device_code")
    private String deviceCode;

    /**
     * A boxed Integer, so it can be null; unboxing it for an int parameter, such as the one
     * FilterManager.getFilter takes, would throw NullPointerException.
     */
    @Column(name = "filtering_type")
    private Integer filteringType;

    /**
     * Holds the factor codes as one string column capped at 2000 characters.
     */
    @Column(name = "factor_codes", length = 2000)
    private String factorCodes;

    /**
     * All four bounds are boxed Doubles and are null when their columns are empty.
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
