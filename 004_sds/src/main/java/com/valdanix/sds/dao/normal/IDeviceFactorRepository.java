/*
 * Spring Data JPA repository for device-factor definitions: lookups by device type, factor code
 * and deleted flag, a soft delete, and a native query that resolves a device type from a device id
 * prefix.
 */
package com.valdanix.sds.dao.normal;

import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.util.jpa.BaseRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description : 设备因子表
 */
@Repository("normalDeviceFactorRepository")
public interface IDeviceFactorRepository extends BaseRepository<DeviceFactorModel, Long> {
    @Query("from DeviceFactorModel t where t.formula is not null")
    List<DeviceFactorModel> findFormulaNotNull();
    /**
     * No deleted filter here, so soft-deleted factors are returned as well.
     */
    @Query(" from DeviceFactorModel where deviceType = :deviceType")
    List<DeviceFactorModel> findByDeviceType(@Param("deviceType") String deviceType);

    /**
     * Returns one entity; if several rows match, Spring Data throws instead of picking one.
     */
    @Query(" from DeviceFactorModel where factorCode=:factorCode and deviceType=:deviceType ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode, @Param("deviceType") String deviceType);

    @Query(" from DeviceFactorModel where deleted=:deleted and factorCode=:factorCode and deviceType=:deviceType ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode, @Param("deviceType") String deviceType, @Param("deleted") Boolean deleted);

    @Query(" from DeviceFactorModel where deleted=:deleted ")
    List<DeviceFactorModel> findAll(@Param("deleted") Boolean deleted);

    /**
     * Soft delete: marks a row that is not yet deleted.
     */
    @Transactional
    @Modifying
    @Query(" update DeviceFactorModel set deleted = true, lastModifyDatetime = now() where id=:id and deleted=false ")
    void deleteDeviceFactor(@Param("id") Long id);

    /**
     * Filters on factor code alone, ignoring device type and the deleted flag, so a code shared by
     * several device types makes the single-result lookup fail.
     */
    @Query(" from DeviceFactorModel where factorCode=:factorCode ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode);

    /**
     * Returns null when no row matches.
     */
    @Query("select factorType from DeviceFactorModel where deviceType=:deviceType and factorCode=:factorCode")
    Integer findFactorTypeByTypeAndCode(@Param("deviceType") String deviceType, @Param("factorCode") String factorCode);

    /**
     * Matches a device type that is a prefix of the id: for type "AB" and id "AB123",
     * LEFT("AB123", 2) is "AB". With no ORDER BY, the row LIMIT 1 keeps among several matching
     * prefixes is not defined. The result is null if none match.
     */
    @Query(nativeQuery = true,value = "SELECT DISTINCT device_type FROM device_factor WHERE device_type = LEFT(?1,LENGTH(device_type)) LIMIT 1")
    String findDeviceTypeByDeviceId(@Param("deviceId") String deviceId);
}
