/*
 * Serves device factor readings (one value per factor code per device) from a central cache,
 * falling back to storage and filling the cache when a device has nothing cached. Each device has
 * one cache key from CentralCacheKeyUtil, with one field per factor code holding a map of
 * "correctValue" and "createDatetime". Subclasses supply the storage queries (latest readings,
 * history lists and paged history), and this class validates the input, routes raw and processed
 * variants through one flag, and shapes results. Writes into the cache keep whichever reading is
 * newer, unless the cached timestamp sits too far in the future.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractDeviceFactorDataService implements IDeviceFactorDataService {

    private Logger logger = LoggerFactory.getLogger(MongoDeviceFactorDataService.class);

    /**
     * Not required at injection time, but the real-time read and cache-write paths call it without
     * a null check, so those paths need a cache service bean.
     */
    @Autowired(required = false)
    protected ICentralCacheService centralCacheService;

    @Autowired
    protected DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;

    @Autowired
    protected DeviceFactorServiceImpl deviceFactorService;

    /**
     * 1000 * 60 * 60 * 8 = 28,800,000 ms, or eight hours; both cache-write paths use it as the
     * limit on how far a cached timestamp may sit ahead of the current clock.
     */
    Long clearance = 1000 * 60 * 60 * 8L;

    /**
     * Passes -1 as the time; the two-argument overload does not read that argument in any branch.
     */
    @Override
    public List<DeviceFactorData> getRealTimeData(String deviceId) {
        return getRealTimeData(deviceId, -1);
    }

    @Override
    public List<DeviceFactorData> getRealTimeData(String deviceId, long time) {

        if (StringUtils.isEmpty(deviceId)) {
            logger.info("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        // One cache key per device; every factor of that device is a field under it, so one getAll
        // returns all its factors.
        String key = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);

        Map<String, ?> deviceFactorAttrMap = centralCacheService.getAll(key, Map.class);

        // An empty or missing cache entry is treated as a miss and sends the call to storage,
        // which also fills the cache for the next call.
        if (CollectionUtils.isEmpty(deviceFactorAttrMap)) {
            return getRealTimeDataFromDB(deviceId);
        } else {
            return getRealTimeDataFromCache(deviceId, deviceFactorAttrMap, time);
        }
    }

    @Override
    public Map<String, Object> getRealTimeDataBatch(String[] deviceIds) {
        if (deviceIds == null || deviceIds.length == 0) {
            logger.info("device id cannot be empty");
            throw new DeviceFactorDataException("deviceIds不能为空");
        }
        Map<String, Object> returnMap = Maps.newHashMap();
        // Blank ids are skipped, and devices with no readings are left out of the result, so the
        // map may hold fewer keys than ids given. A repeated id simply writes the same key again.
        for (String deviceId : deviceIds) {
            if (!StringUtils.isEmpty(deviceId)) {
                List<DeviceFactorData> deviceFactorDataList = getRealTimeData(deviceId);
                if (!CollectionUtils.isEmpty(deviceFactorDataList)) {
                    returnMap.put(deviceId, deviceFactorDataList);
                }
            }
        }
        return returnMap;
    }

    /**
     * 保存设备因子数据到缓存，缓存时间超前8小时以上或者传过来的时间大于缓存时间时更新缓存值
     * @param deviceFactorsDataList
     */
    @Override
    public void cacheDeviceFactorData(List<DeviceFactorsData> deviceFactorsDataList) {
        // Devices are processed in list order; each device's readings are merged into the cache
        // field by field before the next device starts.
        deviceFactorsDataList.forEach(n -> {
            String deviceCode = n.getDeviceCode();
            String deviceAttributeKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
            //设备实时数据
            List<DeviceFactorData> deviceFactorDataList = n.getDeviceFactorDataList();

            // Throwing here stops the whole batch, so devices earlier in the list are already
            // written while later ones are not.
            if (deviceFactorDataList == null || deviceFactorDataList.isEmpty()) {
                logger.warn("device factor data is empty, not need to save ");
                throw new DeviceFactorDataException("device factor data is empty, not need to save ");
            }
            deviceFactorDataList.forEach(m -> {
                //获取缓存数据
                Map<String, Object> value = centralCacheService.getMapField(deviceAttributeKey,
                        m.getDeviceFactorCode(), Map.class);
                // A non-null value means this factor is already cached, and the new reading only
                // replaces it if the time test below passes.
                if (value != null) {
                    // Replacement example with now = 1,000,000,000: a cached time of 1,030,000,000
                    // is 30,000,000 ms ahead, over the limit, so even an older reading overwrites
                    // it; a cached time of 1,010,000,000 with an incoming 1,005,000,000 is within
                    // the limit and not newer, so the cache keeps its value.
                    Long createDatetime = (Long) value.get("createDatetime");
                    // 如果设备时间与当前系统时间偏差超过8小时，则更新数据
                    if ((createDatetime - System.currentTimeMillis()) > clearance
                            // 如果传过来的时间大于缓存时间  则更新数据
                            || (m.getAcquisitionDatetime() > createDatetime)) {
                        value.put("correctValue", m.getDeviceFactorValue());
                        value.put("createDatetime", m.getAcquisitionDatetime());
                        // 设置缓存
                        centralCacheService.putMapValue(deviceAttributeKey, m.getDeviceFactorCode(), value);
                    }
                } else {
                    // First reading for this factor: a fresh map with the same two keys the read
                    // path expects.
                    value = Maps.newHashMap();
                    value.put("correctValue", m.getDeviceFactorValue());
                    value.put("createDatetime", m.getAcquisitionDatetime());
                }
                // This write stores the new map for factors not yet cached; for factors already
                // cached it writes the map back whether or not it was changed above.
                centralCacheService.putMapValue(deviceAttributeKey, m.getDeviceFactorCode(), value);
            });
        });
    }


    /**
     * 从缓存中获取数据
     *
     * @param deviceId
     * @param deviceFactorAttrMap
     * @param time
     * @return
     */
    private List<DeviceFactorData> getRealTimeDataFromCache(String deviceId, Map<String, ?> deviceFactorAttrMap, long time) {

        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();

        // One output record per cached field: the field name is the factor code, and the field's
        // map holds value and timestamp.
        for (Map.Entry<String, ?> attribute : deviceFactorAttrMap.entrySet()) {

            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(deviceId);
            deviceFactorData.setDeviceFactorCode(attribute.getKey());
            // The cast relies on every field having been written as a map with "correctValue" and
            // "createDatetime", as both write paths here do.
            Map<String, Object> value = (Map<String, Object>) attribute.getValue();
            deviceFactorData.setDeviceFactorValue(value.get("correctValue"));
            deviceFactorData.setAcquisitionDatetime((Long) value.get("createDatetime"));
            deviceFactorDataList.add(deviceFactorData);
        }

        return deviceFactorDataList;
    }

    /**
     * Called only on a cache miss; an empty result from storage leaves the cache untouched, so the
     * next call goes to storage again.
     */
    private List<DeviceFactorData> getRealTimeDataFromDB(String deviceId) {

        List<DeviceFactorData> deviceFactorDataList = getLastDeviceFactorDataFromDb(deviceId);
        if (!deviceFactorDataList.isEmpty()) {
            // 刷新设备实时缓存
            refreshCache(deviceId, deviceFactorDataList);
        }
        return deviceFactorDataList;
    }

    /**
     * 从数据库中获取最新设备因子数据
     *
     * @param deviceId
     * @return
     */
    protected abstract List<DeviceFactorData> getLastDeviceFactorDataFromDb(String deviceId);

    /**
     * 刷新设备实时缓存
     *
     * @param deviceId
     * @param deviceDataList
     */
    private void refreshCache(String deviceId, List<DeviceFactorData> deviceDataList) {
        // Uses the same device key as the read path, so the readings written here are the ones
        // getRealTimeData finds next time.
        String deviceAttributeKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
        for (DeviceFactorData deviceFactorData : deviceDataList) {
            refreshDataModelCache(deviceAttributeKey, deviceFactorData);
        }
    }

    /**
     * 刷新因子模型实时缓存
     *
     * @param deviceAttributeKey
     * @param deviceFactorData
     */
    private void refreshDataModelCache(String deviceAttributeKey, DeviceFactorData deviceFactorData) {
        // Same merge rule as cacheDeviceFactorData, applied to one reading from storage, but here
        // the map is written only when it is new or was actually replaced.
        Map<String, Object> value = centralCacheService.getMapField(deviceAttributeKey,
                deviceFactorData.getDeviceFactorCode(), Map.class);
        if (value != null) {
            Long createDatetime = (Long) value.get("createDatetime");
            // 如果设备时间与当前系统时间偏差超过8小时，则更新数据
            if ((createDatetime - System.currentTimeMillis()) > clearance
                    || (deviceFactorData.getAcquisitionDatetime() > createDatetime)) {
                value.put("correctValue", deviceFactorData.getDeviceFactorValue());
                value.put("createDatetime", deviceFactorData.getAcquisitionDatetime());
                // 设置缓存
                centralCacheService.putMapValue(deviceAttributeKey, deviceFactorData.getDeviceFactorCode(), value);
            }
        } else {
            value = Maps.newHashMap();
            value.put("correctValue", deviceFactorData.getDeviceFactorValue());
            value.put("createDatetime", deviceFactorData.getAcquisitionDatetime());
            centralCacheService.putMapValue(deviceAttributeKey, deviceFactorData.getDeviceFactorCode(), value);
        }
    }

    /**
     * Raw and processed history differ only in the boolean passed to doGetHistoryData; validation
     * is left to the subclass.
     */
    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryDataRaw(String deviceCode, Long startTime, Long endTime, List<String> factorCodes, Integer pageNo,
                                                                    Integer pageSize, String sort) {
        return doGetHistoryData(deviceCode, startTime, endTime, factorCodes, pageNo, pageSize, true, sort);
    }

    /**
     * The last parameter receives the caller's sort argument; the boolean selects raw (true) or
     * processed (false) data.
     */
    protected abstract QueryResult<List<Map<String, Object>>> doGetHistoryData(String deviceCode, Long beginTime, Long endTime, List<String> factorCodes, Integer pageNo,
                                                                               Integer pageSize, boolean raw, String type);

    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryData(String deviceCode, Long startTime, Long endTime, List<String> factorCodes, Integer pageNo,
                                                                 Integer pageSize, String sort) {
        return doGetHistoryData(deviceCode, startTime, endTime, factorCodes, pageNo, pageSize, false, sort);
    }

    /**
     * Unlike the paged history methods, this validates the device code and time range itself
     * before calling the subclass.
     */
    @Override
    public QueryResult<DeviceFactorData> getHistoryDataByDeviceCode(String deviceCode, Long startTime, Long endTime) {
        if (StringUtils.isEmpty(deviceCode)) {
            logger.info("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        checkTimeRange(startTime, endTime);

        List<DeviceFactorData> deviceFactorDataList = getHistoryDeviceFactorData(deviceCode, startTime, endTime);

        // The row count is the size of the returned list, so it never reports more rows than it
        // returns.
        return new QueryResult(deviceFactorDataList, deviceFactorDataList.size());

    }

    /**
     * Subclasses return every reading of the device between the two times, after checkTimeRange
     * has passed.
     */
    protected abstract List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long begin, Long end);

    /**
     * Same raw/processed split as getHistoryDataRaw, but routed to the grouped query
     * doFindHistoryData.
     */
    @Override
    public QueryResult<List<Map<String, Object>>> findHistoryDataRawByGroup(String deviceId, Long startDatetime, Long endDatetime, List<String> factorCode, Integer pageIndex,
                                                                            Integer pageSize, String sort) {
        return doFindHistoryData(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, true, sort);
    }

    @Override
    public QueryResult<List<Map<String, Object>>> findHistoryDataByGroup(String deviceId, Long startDatetime, Long endDatetime, List<String> factorCode, Integer pageIndex,
                                                                         Integer pageSize, String sort) {
        return doFindHistoryData(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, false, sort);
    }

    protected abstract QueryResult<List<Map<String, Object>>> doFindHistoryData(String deviceId, Long beginTime, Long endTime, List<String> factorCode, Integer pageIndex,
                                                                                Integer pageSize, boolean raw, String type);

    /**
     * Always shows the device's own value, never the corrected one.
     */
    protected List<List<Map<String, Object>>> dealResult(List<DeviceFactorData> deviceFactorDataList) {
        return dealResultData(deviceFactorDataList, false);
    }

    /**
     * Groups readings into one inner list per run of equal acquisition times; the input must
     * already be ordered by time. Example: times 100, 100, 200, 100 give three groups: [100, 100],
     * [200], [100], because only adjacent equal times share a group.
     */
    protected List<List<Map<String, Object>>> dealResultData(List<DeviceFactorData> deviceFactorDataList, boolean corrected) {
        List<List<Map<String, Object>>> list = Lists.newArrayList();
        long timeStamp = 0L;
        for (DeviceFactorData model : deviceFactorDataList) {
            long createTime = model.getAcquisitionDatetime();
            // A change from the previous time opens a new group; timeStamp starts at 0 so the
            // first reading always opens one.
            if (createTime != timeStamp) {
                // 每次遇到时间变化添加list
                timeStamp = createTime;
                list.add(new ArrayList<>());
            }
            // The newest group is always the one for the current time, so each reading is added to
            // the group just opened or still open.
            List<Map<String, Object>> resultList = list.get(list.size() - 1);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("time", createTime);
            resultMap.put("code", model.getDeviceFactorCode());
            // With corrected set, a present corrected value is sent as a string; otherwise the
            // device value is sent as stored, so the type of "value" can differ between entries.
            if (corrected && model.getCorrectedFactorValue() != null) {
                resultMap.put("value", model.getCorrectedFactorValue().toString());
            } else {
                resultMap.put("value", model.getDeviceFactorValue());
            }
            resultList.add(resultMap);
        }
        return list;
    }

    /**
     * 校验时间
     *
     * @param begin
     * @param end
     */
    protected boolean checkTimeRange(Long begin, Long end) {
        if (begin == null || end == null) {
            logger.info("start time or end time cannot be empty");
            throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
        }

        // Equal times are rejected too: begin 1000 and end 1000 throws, and begin 1000 with end
        // 1001 passes.
        if (end <= begin) {
            logger.info("end time must be greater than start time");
            throw new DeviceFactorDataException("结束时间必须大于开始时间");
        }

        return true;
    }

    /**
     * 校验时间
     *
     * @param begin
     * @param end
     */
    protected boolean checkTimeRangeDay(Long begin, Long end) {
        if (begin == null || end == null) {
            logger.info("start time or end time cannot be empty");
            throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
        }

        // Both Joda DateTime and DateUtils.isSameDay work in the JVM default time zone, so "same
        // day" is judged on that zone's calendar.
        Date beginDate = new DateTime(begin).toDate();
        Date endDate = new DateTime(end).toDate();

        if (end <= begin) {
            logger.info("end time must be greater than start time");
            throw new DeviceFactorDataException("结束时间必须大于开始时间");
        }

        // Example: 23:00 and 01:00 the next day pass the order check but fail here, so a range may
        // never cross midnight.
        if (!DateUtils.isSameDay(beginDate, endDate)) {
            logger.info("end time must be the same day as begin time.");
            throw new DeviceFactorDataException("结束时间与开始时间必须是同一天");
        }

        return true;
    }

    /**
     * Returns true only for convenience; every failing case throws instead of returning false.
     */
    protected boolean checkDeviceIdAndFactorCode(String deviceId, String factorCode) {
        if (StringUtils.isEmpty(deviceId)) {
            logger.info("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        if (StringUtils.isEmpty(factorCode)) {
            logger.info("factor code cannot be empty");
            throw new DeviceFactorDataException("factorCode不能为空");
        }

        return true;
    }

    /**
     * Unlike checkDeviceIdAndFactorCode, the codes inside the list are not checked one by one;
     * only a null or empty list is rejected.
     */
    protected boolean checkDeviceIdAndFactorCodes(String deviceId, List<String> factorCodes) {
        if (StringUtils.isEmpty(deviceId)) {
            logger.info("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        if (factorCodes == null || factorCodes.size() == 0) {
            logger.info("factor codes cannot be empty");
            throw new DeviceFactorDataException("factorCodes不能为空");
        }

        return true;
    }

    /**
     * Checks run in a fixed order (paging, then ids and codes, then times), so the first problem
     * found decides which error the caller sees.
     */
    protected void checkHistoryParam(Long beginTime, Long endTime, Integer pageNo, Integer pageSize, String deviceId, List<String> factorCodes) {
        if (pageNo == null || pageSize == null) {
            logger.info("param cannot be empty");
            throw new DeviceFactorDataException("参数不能为空");
        }

        checkDeviceIdAndFactorCodes(deviceId, factorCodes);

        checkTimeRange(beginTime, endTime);
    }

    /**
     * Example outcomes: (-1, 10) throws, (0, 0) throws, (0, 10) and (3, 0) pass, so a single zero
     * is allowed.
     */
    protected void checkPage(int pageIndex, int pageSize) {
        if (pageIndex < 0 || pageSize < 0) {
            logger.info("page no or page size can not be negative");
            throw new DeviceFactorDataException("页码或每页条数不能小于0");
        } else if (pageIndex == 0 && pageSize == 0) {
            logger.info("page no and page size cannot be all zero");
            throw new DeviceFactorDataException("页码和每页条数不能都等于0");
        }
    }

    /**
     * The page count comes from the total row count, not from the size of the items returned.
     * Example: 25 rows and page size 10 give 3 pages, so page 3 is last and page 1 is first.
     */
    protected AsResult<List<Map<String, Object>>> convertToAsAResult(QueryResult<List<Map<String, Object>>> queryResult, int pageNo, int pageSize) {
        long rowCount = queryResult.getRowCount();
        int pages = getPages(rowCount, pageSize);
        // Page numbers are compared as 1-based here, and with 0 rows the page count is 0, so page
        // 1 is then marked first but not last.
        boolean last = pageNo == pages;
        boolean first = pageNo == 1;
        return new AsResult<>(queryResult.getItems(), rowCount, pages, pageNo, last, first);
    }

    /**
     * Rounds up so that a partial final page still counts: 20 rows at size 10 give 2, and 21 rows
     * give 3.
     */
    private int getPages(long rowCount, int pageSize) {
        return (int) Math.ceil((double) (rowCount) / (double) (pageSize));
    }
}
