/*
 * Turns incoming device data into DeviceFactorDatasDto records, each holding one device's factor
 * values at one timestamp, after validating and cleaning the input. getDto builds one record from
 * a message, the checkAndPreProcess methods filter a batch in place and reject malformed entries,
 * and the group methods bucket a batch by device and timestamp, while groupByTime buckets by
 * timestamp alone. Every time limit is measured against System.currentTimeMillis() at the moment
 * of the call.
 */
package com.valdanix.sds.api.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.sds.api.exception.DeviceFactorDataException;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.FactorValueDto;
import com.valdanix.sds.dto.FactorValueTimeDto;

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
     * Rejects only timestamps more than 32 days ahead of now; past times, zero and negatives all
     * pass. The 1000L makes the product long: 32*24*3600 = 2,764,800 fits in an int, but times
     * 1000 gives 2,764,800,000, beyond Integer.MAX_VALUE.
     */
    public static boolean isValidTime(long time) {
        if (time - System.currentTimeMillis() > 32 * 24 * 3600 * 1000L) {
            return false;
        }
        return true;
    }

    /**
     * 获取设备因子数据dto
     */
    public static DeviceFactorDatasDto getDto(DeviceDataMsg msg) {
        String deviceType = msg.getSourceDeviceType();
        String deviceCode = msg.getSourceDeviceId();

        // Device id is type followed by code, e.g. "meter" and "42" give "meter42"; it is built
        // before the blank check so the warning can show it.
        String deviceId = deviceType + deviceCode;

        if (StringUtils.isBlank(deviceType) || StringUtils.isBlank(deviceCode) ||
                MapUtils.isEmpty(msg.getParams())) {

            logger.warn("process - invalid msg. deviceId:{} msg:{}", deviceId, msg);
            return null;
        }

        // Far-future timestamps are dropped without a log entry, unlike the invalid-message case
        // above.
        if (!isValidTime(msg.getTimestamp())) {
            return null;
        }
        DeviceFactorDatasDto dto = new DeviceFactorDatasDto();
        dto.setOccurTime(msg.getOccurTime());
        dto.setDeviceId(deviceId);
        dto.setTime(msg.getTimestamp());
        dto.setDataList(Lists.newArrayList());
        for (Map.Entry<String, Object> entry : msg.getParams().entrySet()) {
            String code = StringUtils.trimToNull(entry.getKey());
            Object value = entry.getValue();
            // Only String values are trimmed; one trimmed to nothing becomes null and its entry is
            // skipped below. Other types are kept as they are and judged by their toString.
            if (value instanceof String) {
                value = StringUtils.trimToNull((String) value);
            }
            if (StringUtils.isBlank(code) || value == null || StringUtils.isBlank(value.toString())) {
                logger.warn("process - invalid data, key:{} value:{}", code, value);
                continue;
            }
            // The second constructor argument is null here, where groupOld passes the factor name.
            // The result can still carry an empty data list if every entry was skipped.
            dto.getDataList().add(new FactorValueDto(code, null, value));
        }
        return dto;
    }


    /**
     * Cleans the list in place, so it must support Iterator.remove. Entries with a blank value, a
     * zero time or a time more than 31 days (2,678,400,000 ms) ahead are logged and dropped; a
     * null time, blank device id or blank code throws at once, with earlier entries already
     * removed. The value check runs first, so an entry with a blank value and a null time is
     * dropped, not thrown on.
     */
    public static void checkAndPreProcessData(List<DeviceFactorData> list) {
        if (CollectionUtils.isEmpty(list)){
            throw new DeviceFactorDataException("dataList is empty");
        }
        Iterator<DeviceFactorData> iterator = list.iterator();
        while (iterator.hasNext()){
            DeviceFactorData data = iterator.next();
            if (data.getDeviceFactorValue() == null
                    || StringUtils.isBlank(data.getDeviceFactorValue().toString())){
                logger.warn("value is blank. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getAcquisitionDatetime() == null){
                throw new DeviceFactorDataException("time is null. "+JSON.toJSONString(data));
            }
            if (data.getAcquisitionDatetime() == 0
                    || data.getAcquisitionDatetime() - System.currentTimeMillis() > 31L*24*3600*1000){
                logger.warn("invalid time. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getDeviceId() == null || StringUtils.isBlank(data.getDeviceId())){
                throw new DeviceFactorDataException("deviceId is blank. "+JSON.toJSONString(data));
            }
            if (data.getDeviceFactorCode() == null || StringUtils.isBlank(data.getDeviceFactorCode())){
                throw new DeviceFactorDataException("code is blank. "+JSON.toJSONString(data));
            }
        }
    }

    /**
     * 检查设备数据格式 并 清理无效数据
     */
    public static void checkAndPreProcess(List<DeviceFactorValueTimeDto> list) {
        // Same rules and order as checkAndPreProcessData, applied to value, time, deviceId and
        // code; a null list also throws here.
        if (CollectionUtils.isEmpty(list)){
            throw new DeviceFactorDataException("dataList is empty");
        }
        Iterator<DeviceFactorValueTimeDto> iterator = list.iterator();
        while (iterator.hasNext()){
            DeviceFactorValueTimeDto data = iterator.next();
            if (data.getValue() == null
                    || StringUtils.isBlank(data.getValue().toString())){
                logger.warn("value is blank. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getTime() == null){
                throw new DeviceFactorDataException("time is null. "+JSON.toJSONString(data));
            }
            if (data.getTime() == 0
                    || data.getTime() - System.currentTimeMillis() > 31L*24*3600*1000){
                logger.warn("invalid time. {}", JSON.toJSONString(data));
                iterator.remove();
                continue;
            }
            if (data.getDeviceId() == null || StringUtils.isBlank(data.getDeviceId())){
                throw new DeviceFactorDataException("deviceId is blank. "+JSON.toJSONString(data));
            }
            if (data.getCode() == null || StringUtils.isBlank(data.getCode())){
                throw new DeviceFactorDataException("code is blank. "+JSON.toJSONString(data));
            }
        }
    }
    /**
     * Groups by each item's own time and keeps the items unchanged, since the translator is the
     * identity.
     */
    public static List<List<DeviceFactorValueTimeDto>> groupByTime(List<DeviceFactorValueTimeDto> dtoList) {
        return groupByTime(dtoList, (FactorValueTimeDto::getTime), item->item);
    }

    /***
     * 按照时间戳分组数据
     * @return 按时间戳升序排列，每组为同一时间戳对应的数据
     */
    public static <T, R> List<List<R>> groupByTime(List<T> list, Function<T, Long> timesExtractor, Function<T, R> translator) {
        // 按照时间戳分组
        TreeMap<Long, List<R>> treeMap = Maps.newTreeMap();
        for (T item : list) {
            // The TreeMap keeps keys ascending, so groups come out in time order and each group
            // keeps input order, e.g. items at times 5, 3, 5 give [[item at 3], [first at 5,
            // second at 5]]; an empty list gives an empty list.
            long time = timesExtractor.apply(item);
            if (!treeMap.containsKey(time)) {
                treeMap.put(time, Lists.newArrayList());
            }
            R r = translator.apply(item);
            treeMap.get(time).add(r);
        }
        //归并后的 同一时间戳对应的多个设备数据
        return Lists.newArrayList(treeMap.values());
    }

    /***
     * 按照设备、时间戳分组数据
     * eg:
     * {
     *    dev-1: {[time-1, devx-timex-1], [time2, devx-timex-2], ...}
     *    dev-2: {[time-1, devx-timex-1], [time2, devx-timex-2], ...}
     * }
     */
    public static Map<String, TreeMap<Long, DeviceFactorDatasDto>> group(List<DeviceFactorValueTimeDto> list) {
        // HashMap, so device order in the result is unspecified; each device's TreeMap holds its
        // timestamps in ascending order.
        Map<String, TreeMap<Long, DeviceFactorDatasDto>> deviceMap = Maps.newHashMap();
        for (DeviceFactorValueTimeDto item : list) {
            // key: 设备id， 如示例中的 dev-1
            String deviceId = item.getDeviceId();
            TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceMap.get(deviceId);
            if (timeMap == null) {
                timeMap = Maps.newTreeMap();
                deviceMap.put(deviceId, timeMap);
            }

            // key： 时间戳，如示例中的 time-1
            Long time = item.getTime();
            DeviceFactorDatasDto dto = timeMap.get(time);
            // The first item at a new (device, time) pair creates the record and later items at
            // that pair are appended, so two codes for dev-1 at time-1 end up in one record.
            if (dto == null) {
                dto = new DeviceFactorDatasDto();
                // occurTime is the grouping moment, not a value from the input.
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
     * Builds the same device-to-time-to-record shape as group, but from nested DeviceFactorsData
     * lists, keyed by each item's acquisition time, with each item turned into a FactorValueDto of
     * code, name and value.
     */
    public static Map<String, TreeMap<Long, DeviceFactorDatasDto>> groupOld(List<DeviceFactorsData> dataList) {
        Map<String, TreeMap<Long, DeviceFactorDatasDto>> deviceMap = Maps.newHashMap();
        for (DeviceFactorsData data : dataList) {
            for (DeviceFactorData item : data.getDeviceFactorDataList()) {
                // key: 设备id， 如示例中的 dev-1
                String deviceId = item.getDeviceId();
                TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceMap.get(deviceId);
                if (timeMap == null) {
                    timeMap = Maps.newTreeMap();
                    deviceMap.put(deviceId, timeMap);
                }

                // key： 时间戳，如示例中的 time-1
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

                FactorValueDto fv = new FactorValueDto(item.getDeviceFactorCode(), item.getDeviceFactorName(),
                        item.getDeviceFactorValue());

                dto.getDataList().add(fv);
            }
        }

        return deviceMap;
    }
}
