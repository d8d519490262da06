/*
 * Spring Data JPA repository for device factor records, which are soft-deleted through an
 * isDeleted flag. Most queries filter on that flag, but findFormulaNotNull, findByDeviceType and
 * the one-argument findByFactorCode also return rows already marked deleted.
 */
package com.valdanix.sds.dao.normal;

import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.util.jpa.BaseRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IDeviceFactorRepository extends BaseRepository<DeviceFactorModel, Long> {
    @Query("from DeviceFactorModel t where t.formula is not null")
    List<DeviceFactorModel> findFormulaNotNull();

    /**
     * Soft delete: sets the flag and the modify time only on a live row, so repeating it for an
     * already deleted id changes nothing. As a modifying query it needs an active transaction.
     */
    @Modifying
    @Query(" update DeviceFactorModel set isDeleted = true,lastModifyDatetime=now() where id=:id and isDeleted=false ")
    void deleteDeviceFactor(@Param("id") Long id);

    List<DeviceFactorModel> findByDeviceType(String deviceType);

    @Query(" from DeviceFactorModel where isDeleted=:isDeleted ")
    List<DeviceFactorModel> findAll(@Param("isDeleted") Boolean isDeleted);

    @Query(" from DeviceFactorModel where isDeleted=:isDeleted and factorCode=:factorCode and deviceType=:deviceType ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode, @Param("deviceType") String deviceType,@Param("isDeleted") Boolean isDeleted);

    @Query(" from DeviceFactorModel where factorCode=:factorCode ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode);

    @Query("select factorType from DeviceFactorModel where deviceType=:deviceType and factorCode=:factorCode and isDeleted=false")
    Integer findFactorTypeByTypeAndCode(@Param("deviceType") String deviceType, @Param("factorCode") String factorCode);

    /**
     * Finds a live device type that is a prefix of the given id: for "AB1234", a type "AB" matches
     * because LEFT("AB1234", 2) is "AB". Returns null when no type matches.
     */
    @Query(value = "SELECT DISTINCT device_type FROM device_factor WHERE device_type = LEFT(?1,LENGTH(device_type)) AND is_deleted = 0 LIMIT 1", nativeQuery = true)
    String findDeviceTypeByDeviceId(@Param("deviceId") String deviceId);
}
