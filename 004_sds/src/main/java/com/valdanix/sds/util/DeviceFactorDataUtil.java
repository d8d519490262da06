/*
 * Converts raw device reports into DeviceFactorDatasDto records and groups readings by device and
 * by timestamp. getDto builds one record from a single message. The two check methods prune and
 * validate a list of readings in place. group and groupOld then bucket readings first by device id
 * and then by time, and groupByTime splits an already time-ordered list into runs that share a
 * time. Run a check method before grouping: a reading with a null time that reaches group or
 * groupOld makes the TreeMap lookup throw.
 */
package com.valdanix.sds.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.FactorValueDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFactorDataUtil {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataUtil.class);

    /**
     * Returns null, not an exception, when type, code or params are missing, or when the timestamp
     * is too far ahead. The device id is the plain concatenation of type and code, so type "A"
     * with code "01" gives "A01". It is built before the blank check so the warning can log it,
     * and a null part becomes the text null.
     */
    public static DeviceFactorDatasDto getDto(DeviceDataMsg msg) {
        String deviceType = msg.getSourceDeviceType();
        String deviceCode = msg.getSourceDeviceId();
        String deviceId = deviceType + deviceCode;
        if (StringUtils.isBlank(deviceType)
                || StringUtils.isBlank(deviceCode)
                || MapUtils.isEmpty(msg.getParams())) {
            logger.warn("process - invalid msg. deviceId:{} msg:{}", deviceId, msg);
            return null;
        }
        // 设备上报的时间不能比当前时间大8小时以上
        if (msg.getTimestamp() - System.currentTimeMillis() > 8 * 60 * 60 * 1000L) {
            return null;
        }

        DeviceFactorDatasDto dto = new DeviceFactorDatasDto();
        dto.setOccurTime(msg.getOccurTime());
        dto.setDeviceId(deviceId);
        dto.setTime(msg.getTimestamp());
        dto.setDataList(Lists.newArrayList());

        // A param is skipped with a warning if its key is blank, its value is null, or the value's
        // toString is blank. Every kept param becomes a FactorValueDto with a null name. If every
        // param is skipped, the record is still returned with an empty data list.
        for (Map.Entry<String, Object> entry : msg.getParams().entrySet()) {
            String code = entry.getKey();
            Object value = entry.getValue();
            if (StringUtils.isBlank(code)
                    || value == null
                    || StringUtils.isBlank(value.toString())) {
                logger.warn("process - invalid data, key:{} value:{}", code, value);
                continue;
            }
            dto.getDataList().add(new FactorValueDto(code, null, value));
        }
        return dto;
    }

    /**
     * Mutates the caller's list through its iterator, so the list must support remove. The rules
     * run in this order: blank value is dropped, null time throws, zero or far-future time is
     * dropped, blank device id or code throws. Because the value test comes first, a reading with
     * a blank value and a null time is dropped, not rejected. A null or empty list throws. When a
     * later reading throws, the removals already made stay applied.
     */
    public static void checkAndPreProcessData(List<DeviceFactorData> list) {
        if (CollectionUtils.isEmpty(list)) {
            throw new DeviceFactorDataException("dataList is empty");
        }
        Iterator<DeviceFactorData> iterator = list.iterator();
        while (iterator.hasNext()) {
            DeviceFactorData data = iterator.next();
            if (data.getDeviceFactorValue() == null
                    || StringUtils.isBlank(data.getDeviceFactorValue().toString())) {
                logger.warn("value is blank. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getAcquisitionDatetime() == null) {
                throw new DeviceFactorDataException("time is null. " + JSON.toJSONString(data));
            }
            // The same 8-hour future limit as getDto, with zero also treated as unusable and
            // dropped.
            if (data.getAcquisitionDatetime().longValue() == 0
                    || data.getAcquisitionDatetime() - System.currentTimeMillis() > 8 * 60 * 60 * 1000L) {
                logger.warn("invalid time. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (StringUtils.isBlank(data.getDeviceId())) {
                throw new DeviceFactorDataException("deviceId is blank. " + JSON.toJSONString(data));
            }
            if (StringUtils.isBlank(data.getDeviceFactorCode())) {
                throw new DeviceFactorDataException("code is blank. " + JSON.toJSONString(data));
            }
        }
    }

    /**
     * Applies the same rule order as checkAndPreProcessData, using value, time, deviceId and code.
     */
    public static void checkAndPreProcess(List<DeviceFactorValueTimeDto> list) {
        if (CollectionUtils.isEmpty(list)) {
            throw new DeviceFactorDataException("dataList is empty");
        }
        Iterator<DeviceFactorValueTimeDto> iterator = list.iterator();
        while (iterator.hasNext()) {
            DeviceFactorValueTimeDto data = iterator.next();
            if (data.getValue() == null
                    || StringUtils.isBlank(data.getValue().toString())) {
                logger.warn("value is blank. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getTime() == null) {
                throw new DeviceFactorDataException("time is null. " + JSON.toJSONString(data));
            }
            if (data.getTime().longValue() == 0
                    || data.getTime() - System.currentTimeMillis() > 8 * 60 * 60 * 1000L) {
                logger.warn("invalid time. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (StringUtils.isBlank(data.getDeviceId())) {
                throw new DeviceFactorDataException("deviceId is blank. " + JSON.toJSONString(data));
            }
            if (StringUtils.isBlank(data.getCode())) {
                throw new DeviceFactorDataException("code is blank. " + JSON.toJSONString(data));
            }
        }
    }

    /**
     * 按照时间分组，输入数组按时间排序
     */
    public static List<List<DeviceFactorValueTimeDto>> groupByTime(List<DeviceFactorValueTimeDto> dtoList) {
        // Uses each item's own time as the key and keeps the items unchanged.
        return groupByTime(dtoList, FactorValueTimeDto::getTime, item -> item);
    }

    /**
     * 按照时间分组，输入数组按时间排序
     */
    public static <T, R> List<List<R>> groupByTime(List<T> list, Function<T, Long> timesExtractor,
                                                   Function<T, R> translator) {
        // Only consecutive items with equal times share a group, which is why the input must be
        // sorted by time. Unsorted times 5, 6, 5 give three groups [5], [6], [5], while 5, 5, 6
        // give [5, 5] and [6].
        List<List<R>> groupList = Lists.newArrayList();
        long lastTime = 0;
        for (T item : list) {
            long time = timesExtractor.apply(item);
            // lastTime starts at 0, so the first item with a non-zero time opens the first group,
            // and each change of time opens another.
            if (time != lastTime) {
                lastTime = time;
                groupList.add(new ArrayList<>());
            }
            List<R> timeList = groupList.get(groupList.size() - 1);
            R r = translator.apply(item);
            timeList.add(r);
        }
        return groupList;
    }

    /**
     * Produces device id mapped to ascending time mapped to one record, with no need for sorted
     * input. Readings with the same device and time are appended to the same record, and the items
     * go into its data list unchanged. Device order follows the HashMap and is unspecified.
     */
    public static Map<String, TreeMap<Long, DeviceFactorDatasDto>> group(List<DeviceFactorValueTimeDto> list) {
        Map<String, TreeMap<Long, DeviceFactorDatasDto>> deviceMap = Maps.newHashMap();
        for (DeviceFactorValueTimeDto item : list) {
            String deviceId = item.getDeviceId();
            TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceMap.get(deviceId);
            if (timeMap == null) {
                // treeMap自动按key来对记录进行排序。
                timeMap = Maps.newTreeMap();
                deviceMap.put(deviceId, timeMap);
            }
            Long time = item.getTime();
            DeviceFactorDatasDto dto = timeMap.get(time);
            if (dto == null) {
                dto = new DeviceFactorDatasDto();
                // occurTime here is the moment of grouping, unlike getDto, which copies it from
                // the message.
                dto.setOccurTime(System.currentTimeMillis());
                dto.setDeviceId(deviceId);
                dto.setTime(time);
                dto.setDataList(Lists.newArrayList());
                timeMap.put(time, dto);
            }

            dto.getDataList().add(item);
        }
        return deviceMap;
    }

    /**
     * Same bucketing as group, but it flattens the nested per-batch lists and keys each reading by
     * its acquisition time. Each reading is converted to a FactorValueDto carrying its code, name
     * and value.
     */
    public static Map<String, TreeMap<Long, DeviceFactorDatasDto>> groupOld(List<DeviceFactorsData> dataList) {
        Map<String, TreeMap<Long, DeviceFactorDatasDto>> deviceMap = Maps.newHashMap();
        for (DeviceFactorsData data : dataList) {
            for (DeviceFactorData item : data.getDeviceFactorDataList()) {
                String deviceId = item.getDeviceId();
                TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceMap.get(deviceId);
                if (timeMap == null) {
                    // treeMap自动按key来对记录进行排序。
                    timeMap = Maps.newTreeMap();
                    deviceMap.put(deviceId, timeMap);
                }
                Long time = item.getAcquisitionDatetime();
                DeviceFactorDatasDto dto = timeMap.get(time);
                if (dto == null) {
                    dto = new DeviceFactorDatasDto();
                    dto.setOccurTime(System.currentTimeMillis());
                    dto.setDeviceId(deviceId);
                    dto.setTime(time);
                    dto.setDataList(Lists.newArrayList());
                    timeMap.put(time, dto);
                }
                FactorValueDto fv = new FactorValueDto(item.getDeviceFactorCode(), item.getDeviceFactorName(), item.getDeviceFactorValue());
                dto.getDataList().add(fv);
            }
        }
        return deviceMap;
    }

}
