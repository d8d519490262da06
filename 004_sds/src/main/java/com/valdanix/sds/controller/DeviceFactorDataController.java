package com.valdanix.sds.controller;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.lang3.StringUtils;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.controller.JsonParams.UpdateCorrectValue;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.IDeviceFactorStatDataService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for device factor data. Raw and history data go through deviceFactorDataService, and
 * statistics and correct values go through deviceFactorStatDataService. Each handler converts
 * DeviceFactorDataException into a failed Result with its message.
 */
@Controller
@RequestMapping("/sds/deviceFactorData")
public class DeviceFactorDataController {

    @Autowired
    private IDeviceFactorDataService deviceFactorDataService;

    @Autowired
    private IDeviceFactorStatDataService deviceFactorStatDataService;

    /**
     * 插入历史数据
     */
    @RequestMapping(value = "/addData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addData(@RequestBody DeviceFactorsData deviceFactorsData) {
        // Relies only on checkData, which rejects a null or empty deviceFactorDataList before the
        // service is called.
        try {
            //数据校验
            checkData(deviceFactorsData.getDeviceFactorDataList());
            return deviceFactorDataService.saveDeviceFactorsData(deviceFactorsData);
        } catch (DeviceFactorDataException e) {
            // Validation failures come back as a failed Result carrying the exception message, not
            // as an HTTP error status.
            return Result.newFaild(e.getMessage());
        }
    }

    @RequestMapping(value = "/addDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> addDeviceFactorsData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas) {
        try {
            // An empty body map is rejected first. A non-empty map without a "params" entry falls
            // through to the second check and gets the more specific message. Keys other than
            // "params" are ignored.
            if (factorsDatas.isEmpty()) {
                throw new DeviceFactorDataException("参数错误");
            }
            // The body is expected as {"params": [...]}. A missing or null "params" becomes an
            // empty list, so one emptiness check covers both cases.
            List<DeviceFactorsData> deviceFactorsData = factorsDatas.get("params") == null
                    ? Lists.newArrayList() : Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            //数据校验
            checkParam(deviceFactorsData);

            // Reached only after every batch has passed validation.
            deviceFactorDataService.save(deviceFactorsData);

            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * The path has no leading slash. Spring joins it to the class-level prefix, giving
     * /sds/deviceFactorData/cacheData, just like the slashed paths.
     */
    @RequestMapping(value = "cacheData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> cacheData(@RequestBody Map<String, DeviceFactorsData[]> factorsDatas) {
        try {
            if (factorsDatas.isEmpty()) {
                throw new DeviceFactorDataException("参数错误");
            }
            List<DeviceFactorsData> deviceFactorsData = factorsDatas.get("params") == null
                    ? Lists.newArrayList() : Lists.newArrayList(factorsDatas.get("params"));
            if (deviceFactorsData.isEmpty()) {
                throw new DeviceFactorDataException("参数错误,params不能为空！");
            }
            //数据校验
            checkParam(deviceFactorsData);

            // Same body shape and validation as addDeviceFactorsData. Only the service call
            // differs: the data is cached instead of saved.
            deviceFactorDataService.cacheDeviceFactorData(deviceFactorsData);

            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 插入历史数据，如果有重复的，则更新
     */
    @RequestMapping(value = "upsertDeviceFactorsData", method = RequestMethod.POST)
    @ResponseBody
    public Result<?> upsertDeviceFactorsData(@RequestBody DeviceFactorsData deviceFactorsData) {
        try {
            if (null == deviceFactorsData) {
                throw new DeviceFactorDataException("保存数据不能为空");
            }
            List<DeviceFactorData> factorDataList = deviceFactorsData.getDeviceFactorDataList();
            // The same row rules as the insert endpoints apply, so an upsert cannot carry rows
            // those endpoints would reject.
            checkData(factorDataList);
            deviceFactorDataService.upsert(deviceFactorsData);
            return Result.newSuccess();
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        } catch (Exception e) {
            return Result.newFaild("服务器异常");
        }
    }

    /**
     * 修改修正值
     */
    @PostMapping("/updateCorrectValue")
    @ResponseBody
    public Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue args) {
        try {
            // The request fields are passed through without checks. The success result carries the
            // count returned by the service.
            int updateCount = deviceFactorStatDataService.updateCorrectValue(args.getDeviceId(), args.getDeviceType(), args.getFactorCode(), args.getTime(), args.getCorrectValue(), args.getStatisticsDimension());
            return Result.newSuccess(updateCount);
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**
     * 根据设备id获取历史数据
     *
     * @param deviceId:设备编号，startTime:开始时间，endTime:结束时间
     */
    @RequestMapping(value = "/getHistoryDataByDeviceId", method = RequestMethod.GET)
    @ResponseBody
    public Result<QueryResult<DeviceFactorData>> getHistoryDataByDeviceId(String deviceId, Long startTime, Long endTime) {
        try {
            return Result.newSuccess(deviceFactorDataService.getHistoryDataByDeviceCode(deviceId, startTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据条件获取指定时间，设备最新的一条数据
     *
     * @param deviceId:设备编号
     * @param time:采集时间，可为空
     */
    @RequestMapping(value = "/getRealTimeData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getRealTimeData(String deviceId, @RequestParam(required = false) Long time) {
        try {
            // Without a time, the latest data of the device is returned. With a time, the
            // time-bound overload is used. Both results are flattened into time/code/value maps by
            // dealResult.
            if (time == null) {
                List<DeviceFactorData> deviceFactorDataList = deviceFactorDataService.getRealTimeData(deviceId);
                return Result.newSuccess(dealResult(deviceFactorDataList));
            } else {
                List<DeviceFactorData> deviceFactorDataList = deviceFactorDataService.getRealTimeData(deviceId, time.longValue());
                return Result.newSuccess(dealResult(deviceFactorDataList));
            }

        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 批量获取设备最新的数据
     */
    @RequestMapping(value = "/getRealTimeDataBatch", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getRealTimeDataBatch(String[] deviceIds) {
        try {
            Map<String, Object> csMap = deviceFactorDataService.getRealTimeDataBatch(deviceIds);
            Set<String> keySet = csMap.keySet();
            Map<String, Object> returnMap = Maps.newHashMap();
            for (String key : keySet) {
                // The cast is unchecked. Each value in the service map is taken to be a list of
                // DeviceFactorData, and a different element type only fails when dealResult reads
                // it. Keys are copied unchanged, so the response is keyed the same way as the
                // service result.
                returnMap.put(key, dealResult((List<DeviceFactorData>) csMap.get(key)));
            }
            return Result.newSuccess(returnMap);

        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据条件获取指定时间，设备最新的一条数据
     *
     * @param time        时间
     * @param deviceId    设备编号
     * @param factorCodes 因子编号集合
     */
    @RequestMapping(value = "findLatestByTime", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findLatestByTime(Long time, String deviceId, String[] factorCodes) {
        try {
            // An absent or empty factorCodes array is rejected before the service is called.
            // deviceId and time are passed through unchecked and are null when not sent.
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // Arrays.asList hands the service a fixed-size view over the request array, so
            // elements cannot be added or removed. The endpoints that use Lists.newArrayList pass
            // a resizable copy instead.
            return Result.newSuccess(deviceFactorDataService.findLatestByTime(time, deviceId, Arrays.asList(factorCodes)));
        } catch (DeviceFactorDataException e) {
            return Result.newFaild(e.getMessage());
        }
    }

    /**==== 查询历史接口start ====*/

    /**
     * 查询历史数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "/queryHistoryData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> queryHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize,
                                      @RequestParam(required = false) String sort) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.queryHistoryData(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex,
                    pageSize, sort));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询历史数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "/getHistoryData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize,
                                    @RequestParam(required = false) String sort) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryData(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes),
                    pageIndex, pageSize, sort));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询历史数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "findHistoryData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryData(String deviceId, Long startDatetime,
                                     Long endDatetime, String[] factorCodes, Integer pageIndex,
                                     Integer pageSize) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(
                    deviceFactorDataService.findHistoryData(deviceId, startDatetime,
                            endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询历史数据,分页查询
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "/getHistoryDataPage", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryDataPage(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryDataPage(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 分组查询历史数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "findHistoryDataByGroup", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataByGroup(String deviceId, Long startDatetime,
                                            Long endDatetime, String[] factorCodes, Integer pageIndex,
                                            Integer pageSize, @RequestParam(value = "sort", required = false, defaultValue = "desc") String sort) {
        // When sort is absent it defaults to "desc" here. queryHistoryData, getHistoryData and
        // getHistoryDataRaw instead pass a null sort on to the service.
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(
                    deviceFactorDataService.findHistoryDataByGroup(deviceId, startDatetime,
                            endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize, sort));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /*===== 查询历史raw接口 start ==== */

    /**
     * 查询历史raw数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "/getHistoryDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize,
                                       @RequestParam(required = false) String sort) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryDataRaw(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex,
                    pageSize, sort));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询历史raw数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "findHistoryDataRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataRaw(String deviceId, Long startDatetime,
                                        Long endDatetime, String[] factorCodes, Integer pageIndex,
                                        Integer pageSize) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(
                    deviceFactorDataService.findHistoryDataRaw(deviceId, startDatetime,
                            endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 分页查询历史raw数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "/getHistoryDataRawPage", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getHistoryDataRawPage(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getHistoryDataRawPage(deviceId, startDatetime, endDatetime, Lists.newArrayList(factorCodes), pageIndex, pageSize));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 分组查询历史raw数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     * @param factorCodes   因子编号集合
     */
    @RequestMapping(value = "findHistoryDataRawByGroup", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> findHistoryDataRawByGroup(String deviceId, Long startDatetime,
                                               Long endDatetime, String[] factorCodes, Integer pageIndex,
                                               Integer pageSize, @RequestParam(value = "sort", required = false, defaultValue = "desc") String sort) {
        // Raw counterpart of findHistoryDataByGroup, with the same "desc" default for sort.
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(
                    deviceFactorDataService.findHistoryDataRawByGroup(deviceId, startDatetime,
                            endDatetime, Arrays.asList(factorCodes), pageIndex, pageSize, sort));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    //统计方法
    /**
     * 根据deviceId，factorCode，startTime，endTime获取指定因子的平均值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/avgOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> avgOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        try {
            return Result.newSuccess(deviceFactorDataService.avgOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据deviceId，factorCode，startTime，endTime获取指定因子的最大值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/maxOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> maxOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        try {
            return Result.newSuccess(deviceFactorDataService.maxOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据deviceId，factorCode，startTime，endTime获取指定因子的最小值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/minOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> minOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        try {
            return Result.newSuccess(deviceFactorDataService.minOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据deviceId，factorCode，startTime，endTime获取指定因子的累加值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/sumOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> sumOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        try {
            return Result.newSuccess(deviceFactorDataService.sumOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据deviceId，factorCode，获取一天的最大值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param time          时间戳 根据该时间来查询当天的最大值
     */
    @RequestMapping(value = "/maxOfDay", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> maxOfDay(String deviceId, String factorCode, Long time) {
        try {
            // All three parameters are required. The checks run in order, so the first missing one
            // is the one reported.
            if (StringUtils.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            if (StringUtils.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空。");
            }
            return Result.newSuccess(deviceFactorDataService.maxOfDay(deviceId, factorCode, time));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 根据deviceId，factorCode，获取一天的最小值
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param time          时间戳 根据该时间来查询当天的最小值
     */
    @RequestMapping(value = "/minOfDay", method = RequestMethod.GET)
    @ResponseBody
    public Result<Double> minOfDay(String deviceId, String factorCode, Long time) {
        try {
            // Same required parameters and check order as maxOfDay.
            if (StringUtils.isNullOrEmpty(deviceId)) {
                throw new DeviceFactorDataException("deviceId不能为空。");
            }
            if (StringUtils.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空。");
            }
            return Result.newSuccess(deviceFactorDataService.minOfDay(deviceId, factorCode, time));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }

    }

    /**
     * 根据deviceId,获取设备在这个时间段内有多少条数据
     *
     * @param deviceId      设备编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/countOfRawDevice", method = RequestMethod.GET)
    @ResponseBody
    public Result<Long> countOfRaw(String deviceId, Long startDatetime, Long endDatetime) {
        // This overload and the one below share a Java name but are mapped to different paths.
        // Only deviceId is required; a missing start or end time reaches the service as null.
        try {
            if (StringUtils.isNullOrEmpty(deviceId))
                throw new DeviceFactorDataException("deviceId不能为空。");
            return Result.newSuccess(deviceFactorDataService.countOfRaw(deviceId,
                    startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }


    /**
     * 根据deviceId,获取设备指定因子在这个时间段内有多少条数据
     *
     * @param deviceId      设备编号
     * @param factorCode    因子编号
     * @param startDatetime 开始时间
     * @param endDatetime   结束时间
     */
    @RequestMapping(value = "/countOfRawDeviceFactor", method = RequestMethod.GET)
    @ResponseBody
    public Result<Long> countOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        try {
            // Both deviceId and factorCode are required; the time range is passed through
            // unchecked.
            if (StringUtils.isNullOrEmpty(deviceId))
                throw new DeviceFactorDataException("deviceId不能为空。");
            if (StringUtils.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空。");
            }
            return Result.newSuccess(deviceFactorDataService.countOfRaw(deviceId, factorCode, startDatetime, endDatetime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询时间范围内的统计数据
     */
    @RequestMapping(value = "/getStatisticsDeviceFactorData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getStatisticsDeviceFactorData(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        try {
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("参数不能为空");
            }
            // Only the factor codes are checked here. deviceId, the dimension and both times reach
            // the service as given, null when absent.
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
            if (deviceIdArray == null || deviceIdArray.length == 0) {
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            // Unlike the single-device statistics endpoint, this one requires both times and the
            // statistics dimension. The checks run in this order and the first failure is
            // reported.
            if (beginTime == null || endTime == null) {
                throw new DeviceFactorDataException("时间不能为空！");
            }
            if (statisticsDimension == null) {
                throw new DeviceFactorDataException("统计维度不能为空！");
            }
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
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // Same query as getStatisticsDeviceFactorData, reshaped by acquisition time. With no
            // rows the result is an empty map.
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId, statisticsDimension, Lists.newArrayList(factorCodes), startDatetime,
                    endDatetime);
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
            if (deviceIdArray == null || deviceIdArray.length == 0) {
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if (factorCodeArray == null || factorCodeArray.length == 0) {
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            // Same required parameters and check order as getAllStatisticsDeviceFactorData.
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
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            // Raw counterpart of getSpanData, grouped the same way by acquisition time.
            List<DeviceFactorData> deviceFactorDataList = deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId, statisticsDimension, Lists.newArrayList(factorCodes), startDatetime, endDatetime);
            return Result.newSuccess(buildDeviceFactorStatData(deviceFactorDataList));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询指定设备的因子在指定时间范围内的数据
     *
     * @param deviceId    设备id
     * @param factorCodes 因子code
     * @param startTime   开始时间
     * @param endTime     结束时间
     */
    @RequestMapping(value = "/dataOfRaw", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> dataOfRaw(String deviceId, String[] factorCodes, Long startTime, Long endTime) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.dataOfRaw(deviceId, Lists.newArrayList(factorCodes),
                    startTime, endTime));
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * 查询得到设备下因子的最新数据
     *
     * @param deviceId    设备id
     * @param factorCodes 因子code数组
     * @return 设备下因子的最新数据
     */
    @RequestMapping(value = "getFactorLatestDouData", method = RequestMethod.GET)
    @ResponseBody
    public Result<?> getFactorLatestStatData(String deviceId, String[] factorCodes) {
        try {
            if (factorCodes == null || factorCodes.length == 0) {
                throw new DeviceFactorDataException("factorCodes不能为空");
            }
            return Result.newSuccess(deviceFactorDataService.getFactorLatestStatData(deviceId, Arrays.asList(factorCodes)));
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
            if (StringUtils.isNullOrEmpty(factorCode)) {
                throw new DeviceFactorDataException("factorCode不能为空");
            }
            if (time == null) {
                throw new DeviceFactorDataException("time不能为空");
            }
            // pageIndex and pageSize are required here. The history queries instead pass absent
            // paging parameters to the service as null.
            if (pageIndex == null) {
                throw new DeviceFactorDataException("pageIndex不能为空");
            }
            if (pageSize == null) {
                throw new DeviceFactorDataException("pageSize不能为空");
            }
            // An absent or empty values array is passed on as null, which the method comment
            // defines as no filtering by value.
            if (values == null || values.length == 0) {
                return Result.newSuccess(deviceFactorDataService.getDataByDayValue(factorCode, null, time, pageIndex,
                        pageSize));
            } else {
                return Result.newSuccess(deviceFactorDataService.getDataByDayValue(factorCode, Arrays.asList(values), time, pageIndex,
                        pageSize));
            }
        } catch (DeviceFactorDataException ee) {
            return Result.newFaild(ee.getMessage());
        }
    }

    /**
     * Regroups flat statistic rows into acquisition time -> (factor code -> value). Rows at 1000
     * with "a"=1.5 and "b"=2, plus a row at 2000 with "a"=3, give {1000={a=1.5, b=2}, 2000={a=3}}.
     * The outer map is a HashMap, so the result does not keep time order.
     */
    private Map<Long, Map<String, Object>> buildDeviceFactorStatData(List<DeviceFactorData> deviceFactorDataList) {
        Map<Long, Map<String, Object>> mapValues = Maps.newHashMap();
        for (DeviceFactorData deviceFactorData : deviceFactorDataList) {
            // Unboxing into a long means every row must carry an acquisition time. A null time
            // throws NullPointerException here instead of producing a failed Result.
            long acquisitionDatetime = deviceFactorData.getAcquisitionDatetime();
            if (!mapValues.containsKey(acquisitionDatetime)) {
                mapValues.put(acquisitionDatetime, new HashMap<>());
            }
            // Two rows with the same time and factor code collapse into one entry, and the later
            // row in the list wins. String.valueOf turns a null code into the key "null".
            mapValues.get(acquisitionDatetime).put(String.valueOf(deviceFactorData.getDeviceFactorCode()), deviceFactorData.getDeviceFactorValue());
        }
        return mapValues;
    }


    /**
     * 处理返回结果
     */
    private List<Map<String, Object>> dealResult(List<DeviceFactorData> deviceFactorList) {

        List<Map<String, Object>> resultList = Lists.newArrayList();


        // Builds one map per row with the keys "time", "code" and "value", in the same order as
        // the input list. A row at 1000 for "a" with 1.5 becomes {time=1000, code=a, value=1.5}.
        deviceFactorList.forEach(deviceFactorData -> {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("time", deviceFactorData.getAcquisitionDatetime());
            resultMap.put("code", deviceFactorData.getDeviceFactorCode());
            resultMap.put("value", deviceFactorData.getDeviceFactorValue());

            resultList.add(resultMap);
        });

        return resultList;
    }


    /**
     * 参数校验
     */
    private void checkParam(List<DeviceFactorsData> deviceFactorsData) {
        // Every batch is validated before the caller saves or caches anything. A single bad row in
        // any batch means no service call is made for the request.
        for (DeviceFactorsData data : deviceFactorsData) {
            List<DeviceFactorData> factorDataList = data.getDeviceFactorDataList();
            checkData(factorDataList);
        }
    }

    /**
     * 参数校验
     */
    private void checkData(List<DeviceFactorData> factorDataList) {
        // The list must be non-null and non-empty. Each row is then checked in turn, and the first
        // missing field of the first bad row is the message returned. Nothing is collected, so one
        // bad row rejects the whole request.
        if (factorDataList == null || factorDataList.isEmpty()) {
            throw new DeviceFactorDataException("参数错误，deviceFactorDataList不能为空");
        }
        for (DeviceFactorData factorData : factorDataList) {
            if (factorData.getAcquisitionDatetime() == null) {
                throw new DeviceFactorDataException("因子采集时间不能为空！");
            }
            if (Strings.isNullOrEmpty(factorData.getDeviceFactorCode())) {
                throw new DeviceFactorDataException("因子编码不能为空！");
            }
            // A value is rejected when it is null and also when its string form is empty, so an
            // empty string counts as missing.
            if (factorData.getDeviceFactorValue() == null
                    || StringUtils.isNullOrEmpty(factorData.getDeviceFactorValue().toString())) {
                throw new DeviceFactorDataException("因子值不能为空！");
            }
            if (Strings.isNullOrEmpty(factorData.getDeviceId())) {
                throw new DeviceFactorDataException("设备编码不能为空！");
            }
            if (Strings.isNullOrEmpty(factorData.getDeviceType())) {
                throw new DeviceFactorDataException("设备类型不能为空");
            }
        }
    }
}
