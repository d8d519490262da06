/*
 * JPA entity mapped to device_factor_statistics_config that stores a per-device, per-factor
 * statistics switch. The unique constraint on device_id and factor_code makes the database reject
 * a second row for the same pair, so callers look up an existing row and update it rather than
 * insert again. The timestamps and the switch are plain columns with no defaults in this class.
 */
package com.valdanix.sds.factor.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.GenericGenerator;

/**
 * 设备因子统计配置: whether the hour/day summaries are kept for one factor of one device. One row
 * per (deviceId, factorCode).
 */
@Entity
@Table(name = "device_factor_statistics_config", uniqueConstraints = @UniqueConstraint(columnNames = {"device_id", "factor_code"}))
public class DeviceFactorStatisticsConfigModel implements Serializable {

    /** A generated UUID. */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;

    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "factor_code")
    private String factorCode;

    // Nothing in this class fills the create and last-modify times, so callers set them before
    // saving; java.util.Date carries both date and time.
    @Column(name = "create_datetime")
    private Date createDatetime;

    @Column(name = "last_modify_datetime")
    private Date lastModifyDatetime;

    /** 是否统计 */
    @Column(name = "enable_statistics")
    private Boolean enableStatistics;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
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

    public Boolean getEnableStatistics() {
        return enableStatistics;
    }

    // Accepts null, which is stored as SQL NULL and read back as null, a state distinct from
    // false.
    public void setEnableStatistics(Boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }
}
