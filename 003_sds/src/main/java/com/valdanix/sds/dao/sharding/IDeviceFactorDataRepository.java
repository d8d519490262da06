/*
 * Reads DeviceDataModel rows stored in the device_data table through Spring Data JPA: the latest
 * reading per factor of a device, aggregates of correctValue over a time window, and paged
 * history. The aggregate queries share one window rule: createDatetime from startTime inclusive to
 * endTime exclusive. History paging takes three calls: countHistory gives the total number of
 * distinct timestamps, queryHistoryTime gives one page of those timestamps, and queryHistory loads
 * the rows at exactly those timestamps.
 */
package com.valdanix.sds.dao.sharding;

import com.valdanix.common.dao.BaseRepository;
import com.valdanix.sds.model.sharding.DeviceDataModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.persistence.PersistenceUnit;
import javax.persistence.PersistenceUnits;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Binds the repository to the persistence unit named myCatPersistenceUnit rather than the default
 * one.
 */
@PersistenceUnits(@PersistenceUnit(unitName = "myCatPersistenceUnit"))
public interface IDeviceFactorDataRepository extends BaseRepository<DeviceDataModel, Long> {

    /**
     * The subquery finds the newest create_datetime for each factor_code of the device, and the
     * join keeps the rows at that time. If two rows of one factor share that newest time, both are
     * returned. Results are sorted newest first across factors.
     */
    @Query(value = "SELECT a.* FROM device_data a, (SELECT device_id,factor_code,max(create_datetime) create_datetime  FROM device_data WHERE device_id = :deviceId GROUP BY device_id, factor_code) b " +
            " WHERE a.device_id = b.device_id AND a.factor_code = b.factor_code  AND a.create_datetime = b.create_datetime order by a.create_datetime desc ", nativeQuery = true)
    List<DeviceDataModel> getLastDeviceFactorData(@Param("deviceId") String deviceId);


    /**
     * The window is half-open, so startTime 00:00 and endTime 00:00 of the next day cover exactly
     * one day, and back-to-back windows never count a row twice. coalesce turns an empty window
     * into 0, so callers cannot tell "no data" from a true zero average; the same holds for max,
     * min and sum below.
     */
    @Query(value = " select coalesce(avg(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t " +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double avgOfRaw(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 最大值
     *
     * @param deviceId
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = " select coalesce(max(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t  " +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double maxOfRaw(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 最小值
     *
     * @param deviceId
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = " select coalesce(min(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t" +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double minOfRaw(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 汇总值
     *
     * @param deviceId
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = " select coalesce(sum(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t" +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double sumOfRaw(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * 记录计数
     *
     * @param deviceId
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = " select count(t.id) from DeviceDataModel t where t.deviceId=:deviceId and t.createDatetime>=:startTime and t " +
            ".createDatetime<:endTime order by t.createDatetime")
    long countOfRaw(@Param("deviceId") String deviceId, @Param("startTime") Date startTime, @Param("endTime") Date endTime);


    /**
     * 最小值
     *
     * @param deviceId
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = " select coalesce(min(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t" +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double minOfDay(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);


    /**
     * Runs the same JPQL as maxOfRaw, so the result depends only on the window the caller passes;
     * minOfDay mirrors minOfRaw the same way.
     */
    @Query(value = " select coalesce(max(correctValue),0) from DeviceDataModel t where t.deviceId=:deviceId and t.factorCode=:factorCode and t" +
            ".createDatetime>=:startTime and t.createDatetime<:endTime ")
    double maxOfDay(@Param("deviceId") String deviceId, @Param("factorCode") String factorCode, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * distinct makes a timestamp with several factor rows count as one history entry. limit takes
     * an offset and then a count, so page 3 with pageSize 20 needs startIndex 40. Pages run newest
     * first.
     */
    @Query(value = " select distinct t.create_datetime from device_data t where t.device_id =:deviceId and t.factor_code in (:factorCodes)  and t.create_datetime>=:startTime and t" +
            ".create_datetime<:endTime order by create_datetime desc limit  :startIndex , :pageSize" , nativeQuery = true)
    List<Timestamp> queryHistoryTime(@Param("deviceId") String deviceId, @Param("factorCodes") List<String> factorCodes, @Param("startTime") Date startTime,
                                 @Param("endTime") Date endTime, @Param("startIndex") Integer startIndex, @Param("pageSize") Integer pageSize);

    /**
     * Each Object[] holds correct_value, original_value, factor_code and create_datetime in that
     * order, and callers must read them by position. Rows come back oldest first, even though
     * queryHistoryTime returns its page newest first.
     */
    @Query(value = "select correct_value, original_value,factor_code,create_datetime from device_data t where t.device_id =:deviceId and t.factor_code in (:factorCodes) and t.create_datetime in (:createDatetime)  order by t.create_datetime  ",
            nativeQuery = true)
    List<Object[]> queryHistory(@Param("deviceId") String deviceId, @Param("factorCodes") List<String> factorCodes,
                                   @Param("createDatetime") List<Timestamp> createDatetime);

    /**
     * Uses the same filter as queryHistoryTime but has no limit, so it counts every entry that
     * could be paged. For example, 45 timestamps with pageSize 20 give 3 pages.
     */
    @Query(value = " select count(distinct t.create_datetime) from device_data t where t.device_id =:deviceId and t.factor_code in (:factorCodes)  and t.create_datetime>=:startTime and t" +
            ".create_datetime<:endTime ", nativeQuery = true)
    Long countHistory(@Param("deviceId") String deviceId, @Param("factorCodes") List<String> factorCodes, @Param("startTime") Date startTime,
                               @Param("endTime") Date endTime);


}
