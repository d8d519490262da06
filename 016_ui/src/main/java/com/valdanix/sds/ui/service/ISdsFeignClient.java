/*
 * Declares the HTTP contract for the remote sds service. Spring Cloud OpenFeign builds a proxy
 * from these Spring MVC annotations, and SdsUIController invokes that proxy with the arguments it
 * received. Each method maps to a path under sds: @RequestParam arguments become query parameters,
 * @PathVariable fills a path segment, and @RequestBody becomes a JSON body, with the response
 * decoded into Result. When a call fails and fallback handling is active, the matching method of
 * SdsFallCallback answers instead. The paths mirror the controller's, so a UI request and its
 * remote call share the same relative URL.
 */
package com.valdanix.sds.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.UpdateCorrectValue;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * value names the target service, which is resolved through service discovery rather than a fixed
 * URL. contextId keeps this client's bean and configuration apart from any other client of the
 * same service. path prefixes every mapping below, so getByPage calls sds/deviceFactor/getByPage.
 * fallback names the bean whose methods answer when a call fails.
 */
@FeignClient(value = "sds", contextId = "sdsUi", path = "sds", fallback = SdsFallCallback.class)
public interface ISdsFeignClient {

    // 设备因子
    @RequestMapping(value = "deviceFactor/getByDeviceType", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getByDeviceType(@RequestParam("deviceType") String deviceType);

    @RequestMapping(value = "deviceFactor/getByPage", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getByPage(@RequestParam("deviceType") String deviceType, @RequestParam("pageNo") int pageNo, @RequestParam("pageSize") int pageSize);

    /**
     * The DeviceFactor is encoded as the JSON request body; Feign allows only one body argument
     * per method.
     */
    @RequestMapping(value = "deviceFactor/add", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    Result<?> add(@RequestBody DeviceFactor deviceFactor);

    /**
     * Same body encoding as add, sent to the update path.
     */
    @RequestMapping(value = "deviceFactor/update", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    Result<?> update(@RequestBody DeviceFactor deviceFactor);

    @RequestMapping(value = "deviceFactor/delete/{id}", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    Result<?> delete(@PathVariable("id") Long id);


    // 实时数据获取
    @RequestMapping(value = "deviceFactorData/getRealTimeData", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getRealTimeData(@RequestParam("deviceId") String deviceId, @RequestParam(required = false, name = "time") Long time);

    @RequestMapping(value = "deviceFactorData/getRealTimeDataBatch", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getRealTimeDataBatch(@RequestParam("deviceIds") String[] deviceIds);


    // 历史数据获取
    @RequestMapping(value = "deviceFactorData/getHistoryData", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getHistoryData(@RequestParam("deviceId") String deviceId,
                             @RequestParam("startDatetime") long startDatetime,
                             @RequestParam("endDatetime") long endDatetime,
                             @RequestParam("factorCodes") String[] factorCodes,
                             @RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize);

    /**
     * Takes the same six parameters as getHistoryData and differs only in the remote path. The
     * long and int arguments are primitives, so they are always sent.
     */
    @RequestMapping(value = "deviceFactorData/getHistoryDataPage", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getHistoryDataPage(@RequestParam("deviceId") String deviceId,
                                 @RequestParam("startDatetime") long startDatetime,
                                 @RequestParam("endDatetime") long endDatetime,
                                 @RequestParam("factorCodes") String[] factorCodes,
                                 @RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize);


    /**
     * Raw history query; its parameters and their encoding match the two methods above.
     */
    @RequestMapping(value = "deviceFactorData/getHistoryDataRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getHistoryDataRaw(@RequestParam("deviceId") String deviceId,
                                @RequestParam("startDatetime") long startDatetime,
                                @RequestParam("endDatetime") long endDatetime,
                                @RequestParam("factorCodes") String[] factorCodes,
                                @RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize);

    /**
     * Paged raw variant. pageIndex and pageSize are sent as given, with no range check on this
     * side.
     */
    @RequestMapping(value = "deviceFactorData/getHistoryDataRawPage", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getHistoryDataRawPage(@RequestParam("deviceId") String deviceId,
                                    @RequestParam("startDatetime") long startDatetime,
                                    @RequestParam("endDatetime") long endDatetime,
                                    @RequestParam("factorCodes") String[] factorCodes,
                                    @RequestParam("pageIndex") int pageIndex, @RequestParam("pageSize") int pageSize);


    // 单因子计算
    @RequestMapping(value = "deviceFactorData/avgOfRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<Float> avgOfRaw(@RequestParam("deviceId") String deviceId,
                           @RequestParam("factorCode") String factorCode,
                           @RequestParam("startDatetime") long startDatetime,
                           @RequestParam("endDatetime") long endDatetime);

    /**
     * Declared as Result<Float> like avgOfRaw, so the decoder converts the remote value into a
     * Float. Max, min and sum each take one device, one factor code and a time range.
     */
    @RequestMapping(value = "deviceFactorData/maxOfRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<Float> maxOfRaw(@RequestParam("deviceId") String deviceId,
                           @RequestParam("factorCode") String factorCode,
                           @RequestParam("startDatetime") long startDatetime,
                           @RequestParam("endDatetime") long endDatetime);

    /**
     * Same contract as maxOfRaw, sent to the min path.
     */
    @RequestMapping(value = "deviceFactorData/minOfRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<Float> minOfRaw(@RequestParam("deviceId") String deviceId,
                           @RequestParam("factorCode") String factorCode,
                           @RequestParam("startDatetime") long startDatetime,
                           @RequestParam("endDatetime") long endDatetime);

    /**
     * Same contract as maxOfRaw, sent to the sum path.
     */
    @RequestMapping(value = "deviceFactorData/sumOfRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<Float> sumOfRaw(@RequestParam("deviceId") String deviceId,
                           @RequestParam("factorCode") String factorCode,
                           @RequestParam("startDatetime") long startDatetime,
                           @RequestParam("endDatetime") long endDatetime);

    // 统计数据获取
    @RequestMapping(value = "deviceFactorData/getSpanData", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getSpanData(@RequestParam("deviceId") String deviceId, @RequestParam("statisticsDimension") int statisticsDimension, @RequestParam("factorCodes") String[] factorCodes,
                          @RequestParam("startDatetime") long startDatetime, @RequestParam("endDatetime") long endDatetime);

    /**
     * Same arguments as getSpanData, sent to the raw span path. factorCodes expands into repeated
     * factorCodes parameters.
     */
    @RequestMapping(value = "deviceFactorData/getSpanDataRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getSpanDataRaw(@RequestParam("deviceId") String deviceId, @RequestParam("statisticsDimension") int statisticsDimension, @RequestParam("factorCodes") String[] factorCodes,
                             @RequestParam("startDatetime") long startDatetime, @RequestParam("endDatetime") long endDatetime);

    // 指定时间因子校正值
    @RequestMapping(value = "deviceFactorData/updateCorrectValue", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    Result<?> updateCorrectValue(@RequestBody UpdateCorrectValue value);

    // 按站点获取多因子统计数据
    @RequestMapping(value = "deviceFactorData/getStatisticsDeviceFactorData", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getStatisticsDeviceFactorData(@RequestParam("deviceId") String deviceId,
                                            @RequestParam("statisticsDimension") int statisticsDimension,
                                            @RequestParam("factorCodeArray") String[] factorCodeArray,
                                            @RequestParam("beginTime") Long beginTime,
                                            @RequestParam("endTime") Long endTime);

    // 按站点数组获取多因子统计数据
    @RequestMapping(value = "deviceFactorData/getAllStatisticsDeviceFactorData", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getAllStatisticsDeviceFactorData(@RequestParam("deviceIdArray") String[] deviceIdArray,
                                               @RequestParam("statisticsDimension") int statisticsDimension,
                                               @RequestParam("factorCodeArray") String[] factorCodeArray,
                                               @RequestParam("beginTime") Long beginTime,
                                               @RequestParam("endTime") Long endTime);

    /**
     * beginTime and endTime are boxed Long values, so a null passed in by the controller is left
     * out of the query instead of being sent.
     */
    @RequestMapping(value = "deviceFactorData/getStatisticsDeviceFactorDataRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getStatisticsDeviceFactorDataRaw(@RequestParam("deviceId") String deviceId,
                                               @RequestParam("statisticsDimension") int statisticsDimension,
                                               @RequestParam("factorCodeArray") String[] factorCodeArray,
                                               @RequestParam("beginTime") Long beginTime,
                                               @RequestParam("endTime") Long endTime);

    /**
     * Both deviceIdArray and factorCodeArray expand into repeated query parameters; two devices
     * and three codes give five array parameters on one request.
     */
    @RequestMapping(value = "deviceFactorData/getAllStatisticsDeviceFactorDataRaw", method = RequestMethod.GET, produces = "application/json", consumes = "application/json")
    Result<?> getAllStatisticsDeviceFactorDataRaw(@RequestParam("deviceIdArray") String[] deviceIdArray,
                                                  @RequestParam("statisticsDimension") int statisticsDimension,
                                                  @RequestParam("factorCodeArray") String[] factorCodeArray,
                                                  @RequestParam("beginTime") Long beginTime,
                                                  @RequestParam("endTime") Long endTime);
}
