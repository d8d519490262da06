/*
 * Spring Data JPA repository for device factor models, queried by device type, factor code,
 * formula presence or device id prefix. In the native query, a type matches when it equals the
 * same-length prefix of the id, so type "AB" matches id "AB0012"; LIMIT 1 without ORDER BY returns
 * just one of several matching types.
 */
package com.valdanix.sds.factor.dao;

import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.util.jpa.BaseRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IDeviceFactorRepository extends BaseRepository<DeviceFactorModel, Long> {
    /**
     * 查询所有有计算公式的指标
     *
     * @return List<DeviceFactorModel>
     */
	@Query("from DeviceFactorModel t where t.formula is not null")
    List<DeviceFactorModel> findFormulaNotNull();

    @Query(" from DeviceFactorModel where deviceType = :deviceType")
    List<DeviceFactorModel> findByDeviceType(@Param("deviceType") String deviceType);

    /**
     * Returns null when no row matches, which is the case FactorsCache retries with the
     * suffix-stripped code.
     */
    @Query(" from DeviceFactorModel where factorCode=:factorCode and deviceType=:deviceType ")
    DeviceFactorModel findByFactorCode(@Param("deviceType") String deviceType, @Param("factorCode") String factorCode);

    /**
     * Filters on factor code alone, across every device type.
     */
    @Query(" from DeviceFactorModel where factorCode=:factorCode ")
    DeviceFactorModel findByFactorCode(@Param("factorCode") String factorCode);
    
    @Query(value = "select factorType from DeviceFactorModel where deviceType=:deviceType and factorCode=:factorCode")
    Integer findFactorTypeByTypeAndCode(@Param("deviceType") String deviceType, 
    									 @Param("factorCode") String factorCode);

    /**
     * 按设备编号前缀匹配设备类型
     * @param deviceId 设备编号
     */
    @Query(nativeQuery = true, value = "SELECT DISTINCT device_type FROM device_factor WHERE device_type = LEFT(?1,LENGTH(device_type)) LIMIT 1")
    String findDeviceTypeByDeviceId(@Param("deviceId") String deviceId);


}
