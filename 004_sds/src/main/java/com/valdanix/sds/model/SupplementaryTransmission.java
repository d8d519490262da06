/*
 * JPA mapping of one supplementary transmission task: a time range, a status and a
 * database-generated id. The status column is a plain Integer, so the mapping itself does not
 * limit it to StatusType values. SupplyTransportServiceImpl fills a null status when the task is
 * first saved.
 */
package com.valdanix.sds.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 补传任务: re-reads the device data of [startTime, endTime] (epoch ms) from Kafka. The status is
 * a {@link com.valdanix.sds.constant.StatusType} value.
 */
@Entity
@Table(name = "supplementary_transmission")
public class SupplementaryTransmission implements Serializable {

    /**
     * The service's lookups sort by this id ascending, so the task inserted first is served first.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 补传开始时间，时间戳，单位毫秒 */
    @Column(name = "start_time")
    private Long startTime;

    /** 补传截止时间，时间戳，单位毫秒 */
    @Column(name = "end_time")
    private Long endTime;

    /** 补传状态 */
    @Column(name = "status")
    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * Can be null; getUnfinished in the service counts such a task as not finished.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
