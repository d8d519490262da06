/*
 * Read-side JPA mapping of device_data_old: each row is one factor value of a device at its
 * creation time, both as received and as corrected. Only getters are given, so the fields are
 * filled from the database through field access and then read out.
 */
package com.valdanix.sds.model.sharding;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps one row of table device_data_old, the raw device data of the earlier MySQL store, read in
 * id ranges when it is moved to Mongo (DeviceDataMysql2MongoJob).
 */
@Entity
@Table(name = "device_data_old")
public class DeviceDataModelOld implements Serializable {

    /**
     * A primitive long, so an object not loaded from the database reads 0 rather than null; AUTO
     * leaves the choice of generator to the JPA provider.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "device_type")
    private String deviceType;

    @Column(name = "create_datetime")
    private Date createDatetime;

    @Column(name = "factor_code")
    private String factorCode;

    /**
     * The original and corrected values are both plain text, so each reader decides how to parse
     * them.
     */
    @Column(name = "original_value")
    private String originalValue;

    @Column(name = "correct_value")
    private String correctValue;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Date getCreateDatetime() {
        return createDatetime;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getCorrectValue() {
        return correctValue;
    }
}
