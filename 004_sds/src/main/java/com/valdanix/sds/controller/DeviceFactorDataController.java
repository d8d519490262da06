/*
 * Exposes GET endpoints that check request parameters, pass them to one of two injected services
 * and wrap what comes back in a Result, either unchanged or regrouped. Each handler raises its
 * validation failures as DeviceFactorDataException inside its own try block, so one catch turns
 * both these failures and the same exception from the service into a failed Result carrying the
 * message. The two span endpoints send the service's flat list through buildDeviceFactorStatData,
 * which pivots it into a map keyed by acquisition time and then by factor code. The controller
 * keeps no state between calls beyond the two injected services.
 */
package com.valdanix.sds.controller;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.lang3.StringUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.IDeviceFactorStatDataService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for device factor data. Data by day and value goes through deviceFactorDataService, and
 * statistics go through deviceFactorStatDataService. Each handler converts
 * DeviceFactorDataException into a failed Result with its message.
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataController {

    /**
     * The qualifier makes Spring inject the bean registered under this name, not just any bean of
     * this interface type; only getDataByDayValue uses it.
     */
    @Autowired
    @Qualifier("delegateDeviceFactorDataService")
    private IDeviceFactorDataService deviceFactorDataService;

    /**
     * Injected by type with no qualifier; every statistics and raw statistics endpoint, including
     * both span endpoints, goes through this service.
     */
    @Autowired
    private IDeviceFactorStatDataService deviceFactorStatDataService;

    /**
     * 查询时间范围内的统计数据
     */
    @RequestMapping(value = "/getStatisticsDeviceFactorData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getStatisticsDeviceFactorData(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        try {
            // Only the factor codes are checked here; deviceId, statisticsDimension and both times
            // go to the service as bound, so they are null when absent from the request.
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("参数不能为空");
            }
            // Arrays.asList yields a fixed-size list view over the bound array rather than a copy.
            return Result.newSuccess(deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId, statisticsDimension, Arrays.asList(factorCodeArray), beginTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询多个设备时间范围内的统计数据
     */
    @RequestMapping(value = "/getAllStatisticsDeviceFactorData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getAllStatisticsDeviceFactorData(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        try {
            // Checks run in this order and the first failure ends the call, so a request missing
            // both device ids and times gets only the device id message.
            if (deviceIdArray == null || deviceIdArray.length == 0) {
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            if (beginTime == null || endTime == null) {
                throw new DeviceFactorDataException("时间不能为空！");
            }
            if (statisticsDimension == null) {
                throw new DeviceFactorDataException("统计维度不能为空！");
            }
            // Both lists are fixed-size views over the request arrays.
            List<String> deviceIdList = Arrays.asList(deviceIdArray);
            List<String> factorCodeList = Arrays.asList(factorCodeArray);
            return Result.newSuccess(deviceFactorStatDataService.getAllStatisticsDeviceFactorData(deviceIdList, statisticsDimension, factorCodeList, beginTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询时间范围内的统计数据，按采集时间归组
     */
    @RequestMapping(value = "/getSpanData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getSpanData(String deviceId, Integer statisticsDimension,
                                 String[] factorCodes, Long startDatetime, Long endDatetime) {
        try {
            // As in the other single-device handlers, only the factor codes are required.
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // Lists.newArrayList copies the codes into a resizable list, unlike the Arrays.asList
            // views used by the other handlers.
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId, statisticsDimension, Lists.newArrayList(factorCodes), startDatetime,
                    endDatetime);
            // Instead of the flat list, the client receives the readings grouped per acquisition
            // time.
            return Result.newSuccess(buildDeviceFactorStatData(deviceFactorDataList));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询时间范围内的raw统计数据
     */
    @RequestMapping(value = "/getStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getStatisticsDeviceFactorDataRaw(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        try {
            // Same single check as getStatisticsDeviceFactorData, but the raw service method is
            // called.
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("factorCodeArray不能为空");
            }
            return Result.newSuccess(deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId, statisticsDimension, Arrays.asList(factorCodeArray), beginTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询多个设备时间范围内的raw统计数据
     */
    @RequestMapping(value = "/getAllStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getAllStatisticsDeviceFactorDataRaw(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        try {
            // Same four checks, in the same order, as getAllStatisticsDeviceFactorData.
            if (deviceIdArray == null || deviceIdArray.length == 0) {
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            if (beginTime == null || endTime == null) {
                throw new DeviceFactorDataException("时间不能为空！");
            }
            if (statisticsDimension == null) {
                throw new DeviceFactorDataException("统计维度不能为空！");
            }
            List<String> deviceIdList = Arrays.asList(deviceIdArray);
            List<String> factorCodeList = Arrays.asList(factorCodeArray);
            return Result.newSuccess(deviceFactorStatDataService.getAllStatisticsDeviceFactorDataRaw(deviceIdList, statisticsDimension, factorCodeList, beginTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询时间范围内的raw统计数据，按采集时间归组
     */
    @RequestMapping(value = "/getSpanDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getSpanDataRaw(String deviceId, Integer statisticsDimension,
                                    String[] factorCodes, Long startDatetime, Long endDatetime) {
        try {
            // Mirrors getSpanData except that the raw statistics method supplies the list.
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId, statisticsDimension, Lists.newArrayList(factorCodes), startDatetime, endDatetime);
            return Result.newSuccess(buildDeviceFactorStatData(deviceFactorDataList));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 按天和因子值分页查询数据，values为空时不按值过滤
     */
    @RequestMapping(value = "getDataByDayValue", method = RequestMethod.GET)
    @ResponseBody
    public Result<QueryResult<DeviceFactorData>> getDataByDayValue(String factorCode, String[] values, Long time,
                                                                   Integer pageIndex, Integer pageSize) {
        try {
            // StringUtils.isEmpty rejects null and the empty string, but a whitespace-only code
            // passes.
            if (StringUtils.isEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空");
            }
            // Only presence is checked; zero or negative page numbers and sizes reach the service
            // unchanged.
            if (pageIndex == null) {
                throw new DeviceFactorDataException("pageIndex不能为空");
            }
            if (pageSize == null) {
                throw new DeviceFactorDataException("pageSize不能为空");
            }
            // A missing array and an empty one both become null, so the service has a single case
            // meaning no value filter.
            if (values == null || values.length == 0) {
                return Result.newSuccess(deviceFactorDataService.getDataByDayValue(factorCode, null, time, pageIndex,
                        pageSize));
            } else {
                // Non-empty values are passed as a fixed-size list view of the request array.
                return Result.newSuccess(deviceFactorDataService.getDataByDayValue(factorCode, Arrays.asList(values), time, pageIndex,
                        pageSize));
            }
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Pivots readings into time, then factor code, then value; for example records (1000, a01, 5),
     * (1000, a02, 7) and (2000, a01, 6) give {1000={a01=5, a02=7}, 2000={a01=6}}. An empty list
     * yields an empty map, which is still returned as a success.
     */
    private Map<Long, Map<String, Object>> buildDeviceFactorStatData(List<DeviceFactorData> deviceFactorDataList) {
        Map<Long, Map<String, Object>> mapValues = Maps.newHashMap();
        for (DeviceFactorData deviceFactorData : deviceFactorDataList) {
            long acquisitionDatetime = deviceFactorData.getAcquisitionDatetime();
            // The first record seen for a timestamp creates its inner map, and later records with
            // that timestamp add to it.
            if (!mapValues.containsKey(acquisitionDatetime)) {
                mapValues.put(acquisitionDatetime, new HashMap<>());
            }
            // The code is keyed by its String.valueOf text, and a second record with the same time
            // and code overwrites the first one's value. Because both maps are HashMaps, neither
            // the times nor the codes keep the order of the input list.
            mapValues.get(acquisitionDatetime).put(String.valueOf(deviceFactorData.getDeviceFactorCode()), deviceFactorData.getDeviceFactorValue());
        }
        return mapValues;
    }
}
