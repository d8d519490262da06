/*
 * Declares read, aggregate and save operations over device factor data, keyed by device id, factor
 * codes and a start/end time pair given as long values. In the shown code,
 * DeviceFactorStatRepository uses it only for 30-minute statistics. There it calls
 * getStatisticsDeviceFactorDifData and the getStatisticsDeviceFactorData overload that takes a
 * device type and an int statistics type.
 */
package com.valdanix.sds.dao.mongo;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.List;

/**
 * 设备因子数据访问接口
 * 
 */
public interface IDeviceFactorDataRepository {

    List<DeviceDataModel> getLastDeviceFactorData(String deviceId);

    /**
     * avgOfRaw, maxOfRaw, minOfRaw and sumOfRaw share one signature: a device, a single factor
     * code and a start/end pair as long values, each returning a double.
     */
    double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    double minOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    /**
     * The two countOfRaw overloads differ only in the factorCode parameter, and both return long
     * rather than double.
     */
    long countOfRaw(String deviceId, long startTime, long endTime);

    long countOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    double minOfDay(String deviceId, String factorCode, long startTime, long endTime);

    double maxOfDay(String deviceId, String factorCode, long startTime, long endTime);

     /**
      * 查询时间点历史
      * @param deviceId
      * @param factorCodeList
      * @param startDatetime
      * @param endDatetime
      * @param page
      * @param pageSize
      * @return
      */
    List<Long> queryHistoryTime(
            String deviceId,
            List<String> factorCodeList,
            long startDatetime,
            long endDatetime,
            Integer page,
            Integer pageSize);

    /**
     * There are three queryHistory overloads. This one selects by a list of Long ids with an
     * offset, page size and type string, the next by a time window with offset and page size, and
     * the last by ids with no paging. queryHistoryTime returns List<Long>, the element type these
     * id lists take.
     */
    List<DeviceDataModel> queryHistory(
            String deviceId,
            List<String> factorCodeList,
            List<Long> ids,
            int offset,
            int pageSize,
            String type);

    List<DeviceDataModel> queryHistory(
            String deviceId,
            List<String> factorCodeList,
            long startDatetime,
            long endDatetime,
            int offset,
            int pageSize);

    /**
     * countHistory, countHistoryByGroup and countHistoryNew take identical arguments and all
     * return a boxed Long.
     */
    Long countHistory(
            String deviceId,
            List<String> factorCodeList,
            long startDatetime,
            long endDatetime);

    Long countHistoryByGroup(
            String deviceId,
            List<String> factorCodeList,
            long startDatetime,
            long endDatetime);

    Long countHistoryNew(String deviceId,
                         List<String> factorCodeList,
                         long startDatetime,
                         long endDatetime);

    /**
     * 保存设备因子点历史数据
     */
    void saveFactorData(List<DeviceDataModel> deviceDataList);

    /**
     * 查询设备指定时间段内的历史数据（原始数据）
     */
    List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startDatetime, long endDatetime);

    /**
     * 统计实时数据的按设备笛卡尔积结果
     * @param deviceId
     * @param deviceFactorList
     * @param startDatetime
     * @param endDatetime
     * @param isRaw
     * @return
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(
            String deviceId,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime,
            boolean isRaw
    );

    /**
     * Overload taking a list of device ids in place of a single device id, with the same factor
     * list, window and isRaw flag.
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(
            List<String> deviceId,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime,
            boolean isRaw
    );

    /**
     * DeviceFactorStatRepository.statisticsDeviceFactorData calls this for the 30-minute dimension
     * with every statistics type except 2, passing the type on unchanged.
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(
            String deviceId,
            String deviceType,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime,
            int type
    );

    List<DeviceFactorStatisticsData> dataOfRaw(
            String deviceId,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime
    );

    /**
     * Same arguments as the type-based getStatisticsDeviceFactorData overload above; the stat
     * repository calls it only for the 30-minute dimension when the statistics type is 2.
     */
    List<DeviceFactorData> getStatisticsDeviceFactorDifData(
            String deviceId,
            String deviceType,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime,
            int type
    );

    List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> list);

    List<DeviceDataModel> queryHistory(String deviceId, List<String> deviceFactorList, List<Long> ids);

    List<DeviceDataModel> findLatestByTime(Long lastDataTime, String deviceId, List<String> list);
}
