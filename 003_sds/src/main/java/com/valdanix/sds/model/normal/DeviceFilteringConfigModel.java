/*
 * JPA entity for the device_filtering_config table, with one row per device code. A row holds a
 * filtering type, a list of factor codes packed into one text column, and a source and a target
 * range as low and high Double bounds. The entity name is NormalDeviceFilteringConfigModel, so
 * JPQL queries use that name rather than the class name.
 */
package com.valdanix.sds.model.normal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.data.mongodb.core.index.Indexed;

@Table(name = "device_filtering_config")
@Entity(name = "NormalDeviceFilteringConfigModel")
public class DeviceFilteringConfigModel {

    /**
     * Null until the JPA provider generates it on persist.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "device_code")
    @Indexed(unique = true)
    private String deviceCode;

    @Column(name = "filtering_type")
    private Integer filteringType;

    /**
     * All factor codes share this one column of at most 2000 characters.
     */
    @Column(name = "factor_codes", length = 2000)
    private String factorCodes;

    /**
     * Both bounds are nullable, and nothing here requires low to be at most high.
     */
    @Column(name = "source_region_low")
    private Double sourceRegionLow;

    @Column(name = "source_region_high")
    private Double sourceRegionHigh;

    /**
     * The target range is held the same way as the source range.
     */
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
