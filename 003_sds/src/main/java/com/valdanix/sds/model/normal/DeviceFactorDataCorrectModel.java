/*
 * Maps one row of device_factor_data_correct through JPA: a corrected value for one factor of a
 * device at one statistics dimension, with an id the database assigns. The class holds only column
 * data with getters and setters and no logic of its own. The processed flag starts false in a new
 * object, as a Java boolean does.
 */
package com.valdanix.sds.model.normal;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据修正记录: one corrected statistics value, waiting for the coarser dimensions to be
 * recomputed (DeviceFactorCorrectDataJob) until isProcessed is set.
 */
@Entity
@Table(name = "device_factor_data_correct")
public class DeviceFactorDataCorrectModel implements Serializable {

    /**
     * With IDENTITY the id stays null on a new object until the insert, when the database supplies
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "device_type")
    private String deviceType;

    @Column(name = "factor_code")
    private String factorCode;

    /**
     * The corrected value is kept as text, so numeric and non-numeric values share one column and
     * readers must parse it.
     */
    @Column(name = "correct_value")
    private String correctValue;

    @Column(name = "modify_datetime")
    private Date modifyDatetime;

    /** 统计维度, a StatisticsDimensionEnum code */
    @Column(name = "statistics_dimension")
    private Integer statisticsDimension;

    /** 是否已处理; the JPQL property is isProcessed */
    @Column(name = "is_processed")
    private boolean isProcessed;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public String getCorrectValue() {
        return correctValue;
    }

    public void setCorrectValue(String correctValue) {
        this.correctValue = correctValue;
    }

    public Date getModifyDatetime() {
        return modifyDatetime;
    }

    public void setModifyDatetime(Date modifyDatetime) {
        this.modifyDatetime = modifyDatetime;
    }

    /**
     * A boxed Integer, so the dimension can be null when unset, unlike the primitive processed
     * flag.
     */
    public Integer getStatisticsDimension() {
        return statisticsDimension;
    }

    public void setStatisticsDimension(Integer statisticsDimension) {
        this.statisticsDimension = statisticsDimension;
    }

    /**
     * The accessors drop the "is" prefix of the field, but the annotations sit on the fields, so
     * JPA reads and writes the field isProcessed directly and not through these methods.
     */
    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }
}
