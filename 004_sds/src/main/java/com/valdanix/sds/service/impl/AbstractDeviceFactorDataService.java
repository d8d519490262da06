/*
 * Base service for device factor readings. It pushes incoming readings into the realtime cache,
 * checks query parameters and hands history queries to subclass hooks. The public get and find
 * method pairs differ only in the raw flag they pass on, and the subclass decides what that flag
 * means. Helpers turn flat reading lists into groups keyed by acquisition time, and turn a paged
 * query result into an AsResult with page counts. Every check helper throws
 * DeviceFactorDataException on bad input instead of returning false, so a boolean it returns is
 * always true.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.ISdsRealtimeService;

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
import org.springframework.util.StringUtils;

public abstract class AbstractDeviceFactorDataService implements IDeviceFactorDataService {

    private Logger logger = LoggerFactory.getLogger(AbstractDeviceFactorDataService.class);

    @Autowired
    private ISdsRealtimeService iSdsRealtimeService;

    @Autowired
    protected DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;

    @Autowired
    protected DeviceFactorServiceImpl deviceFactorService;

    @Override
    public void cacheDeviceFactorData(List<DeviceFactorsData> deviceFactorsDataList) {
        // Entries are handled in list order. An entry with a null or empty reading list throws and
        // stops the loop. Devices before it stay refreshed, and devices after it are not cached.
        deviceFactorsDataList.forEach(n -> {
            String deviceCode = n.getDeviceCode();
            List<DeviceFactorData> deviceFactorDataList = n.getDeviceFactorDataList();
            if (deviceFactorDataList == null || deviceFactorDataList.isEmpty()) {
                logger.warn("device factor data is empty, not need to save ");
                throw new DeviceFactorDataException("device factor data is empty, not need to save ");
            } else {
                iSdsRealtimeService.refreshCache(deviceCode, deviceFactorDataList);
            }
        });
    }

    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryDataRaw(String deviceCode,
                                                                    Long startTime,
                                                                    Long endTime,
                                                                    List<String> factorCodes,
                                                                    Integer pageNo,
                                                                    Integer pageSize,
                                                                    String sort) {

        // Passes raw=true; getHistoryData passes the same arguments with raw=false.
        return doGetHistoryData(deviceCode, startTime, endTime, factorCodes, pageNo, pageSize, true, sort);
    }

    /**
     * @param deviceCode 设备编号
     * @param startTime  开始时间,毫秒时间戳
     * @param endTime    结束时间,毫秒时间戳
     * @param factorCodes 测量因子编号
     * @param sort 排序方式
     * @return 设备测量因子数据列表,并分页
     */
    protected abstract QueryResult<List<Map<String, Object>>> doGetHistoryData(String deviceCode,
                                                                               Long startTime,
                                                                               Long endTime,
                                                                               List<String> factorCodes,
                                                                               Integer pageNo,
                                                                               Integer pageSize,
                                                                               boolean raw,
                                                                               String sort);
    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryData(String deviceCode,
                                                                 Long startTime,
                                                                 Long endTime,
                                                                 List<String> factorCodes,
                                                                 Integer pageNo,
                                                                 Integer pageSize,
                                                                 String sort) {

        // Same hook as getHistoryDataRaw with raw=false. No validation is done here, so any checks
        // belong to the subclass.
        return doGetHistoryData(deviceCode, startTime, endTime, factorCodes, pageNo, pageSize, false, sort);
    }

    /**
     * @param deviceCode 设备编号
     * @param startTime  开始时间,毫秒时间戳
     * @param endTime    结束时间,毫秒时间戳
     * @return 没有分页
     */
    @Override
    public QueryResult<DeviceFactorData> getHistoryDataByDeviceCode(String deviceCode, Long startTime, Long endTime) {

        // Spring's StringUtils.isEmpty rejects null and "", but a blank string such as " " passes.
        if (StringUtils.isEmpty(deviceCode)) {
            logger.warn("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        // Throws unless both times are set and end is strictly after start.
        checkTimeRange(startTime, endTime);
        List<DeviceFactorData> deviceFactorDataList = this.getHistoryDeviceFactorData(deviceCode, startTime, endTime);

        // The row count is the size of the whole list, since this query has no paging.
        return new QueryResult<DeviceFactorData>(deviceFactorDataList, deviceFactorDataList.size());
    }

    /**
     * @param deviceCode 设备编号
     * @param startTime  开始时间,毫秒时间戳
     * @param endTime    结束时间,毫秒时间戳
     * @return 没有分页
     */
    protected abstract List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long startTime, Long endTime);

    @Override
    public QueryResult<List<Map<String,Object>>> findHistoryDataRawByGroup(String deviceId,
                                                                           Long startDatetime,
                                                                           Long endDatetime,
                                                                           List<String> factorCode,
                                                                           Integer pageIndex,
                                                                           Integer pageSize,
                                                                           String sort) {

        // raw=true; findHistoryDataByGroup is identical except it passes raw=false.
        return doFindHistoryData(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, true, sort);
    }

    @Override
    public QueryResult<List<Map<String,Object>>> findHistoryDataByGroup(String deviceId,
                                                                        Long startDatetime,
                                                                        Long endDatetime,
                                                                        List<String> factorCode,
                                                                        Integer pageIndex,
                                                                        Integer pageSize,
                                                                        String sort) {

        return doFindHistoryData(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, false, sort);
    }

    protected abstract QueryResult<List<Map<String, Object>>> doFindHistoryData(String deviceId,
                                                                                Long startDatetime,
                                                                                Long endDatetime,
                                                                                List<String> factorCode,
                                                                                Integer pageIndex,
                                                                                Integer pageSize,
                                                                                boolean raw,
                                                                                String sort);

    /**
     * 返回数据转化
     * 示例输出结果格式如下:
     * [
     *  [{"code":"304008","value":"15","time":1527698375447},
     *  {"code":"304009","value":"-1","time":1527698375447}],
     *  [{"code":"304008","value":"17","time":1527698259602},
     *   {"code":"304009","value":"-1","time":1527698259602}]
     * ]
     */

    protected List<List<Map<String, Object>>> dealResult(List<DeviceFactorData> deviceFactorDataList) {
        return dealResultData(deviceFactorDataList,false);
    }

    /**
     * 纠偏数据替换原有数据,以纠偏值为准
     */
    protected List<List<Map<String, Object>>> dealResultData(List<DeviceFactorData> deviceFactorDataList,boolean corrected) {
        // A new group opens whenever a row's acquisition time differs from the row before it, so
        // rows must arrive sorted by time for each time to form one group. For example, times
        // 5,5,7,5 give three groups: [5,5], [7] and [5]. timeStamp starts at 0, so the first row
        // with a nonzero time opens the first group.
        List<List<Map<String, Object>>> list = Lists.newArrayList();
        long timeStamp = 0;
        for (DeviceFactorData model : deviceFactorDataList) {
            long createTime = model.getAcquisitionDatetime();
            if (createTime != timeStamp) {
                timeStamp = createTime;
                list.add(new ArrayList<>());
            }
            // Each row is appended to the newest group, which is the one for its time.
            List<Map<String, Object>> resultList = list.get(list.size() - 1);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("time", createTime);
            resultMap.put("code", model.getDeviceFactorCode());
            // With corrected set and a corrected value present, that value's toString replaces the
            // raw value. Otherwise the raw value is stored unchanged, and its type depends on
            // DeviceFactorData. dealResult always passes false.
            if(corrected && model.getCorrectedFactorValue()!=null){
                resultMap.put("value", model.getCorrectedFactorValue().toString());
            }else{
                resultMap.put("value", model.getDeviceFactorValue());
            }
            resultList.add(resultMap);
        }
        // Serialises the whole grouped result to JSON at info level on every call, so the cost
        // grows with result size.
        logger.info("dealResultData result list: {}", JSON.toJSONString(list));
        return list;
    }

    /**
     * Both times are epoch milliseconds. Equal times are rejected: start=1000 and end=1000 throws,
     * while end=1001 passes.
     */
    protected boolean checkTimeRange(Long startTime, Long endTime) {
        if (startTime == null || endTime == null) {
            logger.warn("start time or end time cannot be empty");
            throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
        } else {
            if (endTime <= startTime) {
                logger.warn("end time must be greater than start time");
                throw new DeviceFactorDataException("结束时间必须大于开始时间");
            }
        }
        return true;
    }

    protected boolean checkTimeRangeDay(Long startTime, Long endTime) {
        if (startTime == null || endTime == null) {
            logger.warn("start time or end time cannot be empty");
            throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
        } else {
            // Converted to Date only for DateUtils.isSameDay, which compares the calendar day in
            // the JVM default time zone.
            Date startDatetime = new DateTime(startTime).toDate();
            Date endDatetime = new DateTime(endTime).toDate();
            if (endTime <= startTime) {
                logger.warn("end time must be greater than start time");
                throw new DeviceFactorDataException("结束时间必须大于开始时间");
            }
            // The day is checked after the order, so 23:00 to 01:00 the next day is rejected even
            // though it spans only two hours.
            if(!DateUtils.isSameDay(startDatetime,endDatetime)){
                logger.warn("end time must be the same day as begin time.");
                throw new DeviceFactorDataException("结束时间与开始时间必须是同一天");
            }
        }
        return true;
    }

    /**
     * Checks the device id first, so when both are empty the exception names deviceId.
     */
    protected boolean checkDeviceIdAndFactorCode(String deviceId, String factorCode) {
        if (StringUtils.isEmpty(deviceId)) {
            logger.warn("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        if (StringUtils.isEmpty(factorCode)) {
            logger.warn("factor code cannot be empty");
            throw new DeviceFactorDataException("factorCode不能为空");
        }
        return true;
    }

    protected boolean checkDeviceIdAndFactorCodes(String deviceId, List<String> factorCodes) {
        if (StringUtils.isEmpty(deviceId)) {
            logger.warn("device id cannot be empty");
            throw new DeviceFactorDataException("deviceId不能为空");
        }

        // Only a null or empty list is rejected; a list holding empty strings passes.
        if (factorCodes == null || factorCodes.size() == 0) {
            logger.warn("factor codes cannot be empty");
            throw new DeviceFactorDataException("factorCodes不能为空");
        }
        return true;
    }

    /**
     * Checks run in a fixed order: paging nulls, then device and factor codes, then the time
     * range. The exception thrown is the first one that fails.
     */
    protected void checkHistoryParam(Long startTime, Long endTime, Integer pageNo, Integer pageSize, String deviceId, List<String> factorCodes) {
        if (pageNo == null || pageSize == null) {
            logger.warn("param cannot be empty");
            throw new DeviceFactorDataException("参数不能为空");
        }
        // The boolean results are ignored because failures surface as exceptions.
        this.checkDeviceIdAndFactorCodes(deviceId, factorCodes);
        this.checkTimeRange(startTime, endTime);
    }

    protected void checkPage(int pageIndex, int pageSize) {
        // Zero is allowed for either value on its own: (0,10) and (1,0) pass, while (0,0) and
        // (-1,5) throw.
        if (pageIndex < 0 || pageSize < 0) {
            logger.warn("page no or page size can not be negative");
            throw new DeviceFactorDataException("页码或每页条数不能小于0");
        }

        if (pageIndex == 0 && pageSize == 0) {
            logger.warn("page no and page size cannot be all zero");
            throw new DeviceFactorDataException("页码和每页条数不能都等于0");
        }
    }

    protected AsResult<List<Map<String, Object>>> convertToAsAResult(QueryResult<List<Map<String, Object>>> queryResult,
                                                                     int pageNo,
                                                                     int pageSize) {

        // pageNo is treated as 1-based, since first means pageNo == 1. With 0 rows, pages is 0, so
        // page 1 has last=false.
        long rowCount = queryResult.getRowCount();
        int pages = getPages(rowCount, pageSize);
        boolean last = pageNo == pages;
        boolean first = pageNo == 1;
        return new AsResult<List<Map<String, Object>>>(queryResult.getItems(), rowCount, pages, pageNo, last, first);
    }

    private int getPages(long rowCount, int pageSize) {
        // Rounds up partial pages: 25 rows at 10 per page gives 2.5, which becomes 3. With
        // pageSize 0, 25/0.0 is Infinity and casts to Integer.MAX_VALUE, while 0/0.0 is NaN and
        // casts to 0.
        return (int) Math.ceil((double) rowCount / pageSize);
    }
}
