/*
 * Exposes the device-factor and device-factor-data operations over HTTP under /sds, and hands each
 * request to the injected Feign client, which calls the remote sds service at the same relative
 * path. Every handler passes its bound arguments through unchanged and returns whatever Result the
 * client produces. No validation, paging arithmetic or aggregation happens here. When the client's
 * fallback answers, its null return goes back to the caller as is.
 */
package com.valdanix.sds.ui.controller;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.ui.service.ISdsFeignClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds")
public class SdsUIController {

    /**
     * Field-injected proxy for ISdsFeignClient, created by the Feign client scanning. Every
     * handler delegates to it, so the controller keeps no state of its own.
     */
    @Autowired
    ISdsFeignClient client;

    // 设备因子
    @RequestMapping(value = "deviceFactor/getByDeviceType", method = RequestMethod.GET)
    public Result<?> getByDeviceType(String deviceType) {
        // deviceType has no annotation, so Spring binds it from the query parameter of the same
        // name and passes null when it is absent.
        return client.getByDeviceType(deviceType);
    }

    @RequestMapping(value = "deviceFactor/getByPage", method = RequestMethod.GET)
    public Result<?> getByPage(String deviceType, int pageNo, int pageSize) {
        // pageNo and pageSize are primitives, so a request missing either one fails parameter
        // binding before the client is called; they are not defaulted to zero.
        return client.getByPage(deviceType, pageNo, pageSize);
    }

    @RequestMapping(value = "deviceFactor/add", method = RequestMethod.POST)
    public Result<?> add(@RequestBody DeviceFactor deviceFactor) {
        // The JSON body is deserialized into a DeviceFactor here, and the client re-serializes it
        // as the body of the outgoing POST.
        return client.add(deviceFactor);
    }

    @RequestMapping(value = "deviceFactor/update", method = RequestMethod.POST)
    public Result<?> update(@RequestBody DeviceFactor deviceFactor) {
        return client.update(deviceFactor);
    }

    @RequestMapping(value = "deviceFactor/delete/{id}", method = RequestMethod.POST)
    public Result<?> delete(@PathVariable(name = "id") Long id) {
        // The id comes from the last path segment: POST /sds/deviceFactor/delete/42 forwards 42,
        // and a non-numeric segment fails conversion to Long.
        return client.delete(id);
    }


    // 实时数据获取
    @RequestMapping(value = "deviceFactorData/getRealTimeData", method = RequestMethod.GET)
    public Result<?> getRealTimeData(String deviceId, @RequestParam(required = false) Long time) {
        // time is optional and stays null when absent, so the call reaches the remote endpoint
        // with no time parameter.
        return client.getRealTimeData(deviceId, time);
    }

    @RequestMapping(value = "deviceFactorData/getRealTimeDataBatch", method = RequestMethod.GET)
    public Result<?> getRealTimeDataBatch(String[] deviceIds) {
        // deviceIds binds from repeated parameters or from one comma-separated value;
        // deviceIds=a&deviceIds=b and deviceIds=a,b both give a two-element array.
        return client.getRealTimeDataBatch(deviceIds);
    }


    // 历史数据获取
    @RequestMapping(value = "deviceFactorData/getHistoryData", method = RequestMethod.GET)
    public Result<?> getHistoryData(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        // The time bounds and page arguments are primitives and therefore required, while
        // factorCodes may be absent and then binds as null. The three history handlers below share
        // this shape and differ only in the remote path.
        return client.getHistoryData(deviceId, startDatetime, endDatetime, factorCodes, pageIndex, pageSize);
    }

    @RequestMapping(value = "deviceFactorData/getHistoryDataPage", method = RequestMethod.GET)
    public Result<?> getHistoryDataPage(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return client.getHistoryDataPage(deviceId, startDatetime, endDatetime, factorCodes, pageIndex, pageSize);
    }

    // 原始历史数据获取
    @RequestMapping(value = "deviceFactorData/getHistoryDataRaw", method = RequestMethod.GET)
    public Result<?> getHistoryDataRaw(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return client.getHistoryDataRaw(deviceId, startDatetime, endDatetime, factorCodes, pageIndex, pageSize);
    }

    @RequestMapping(value = "deviceFactorData/getHistoryDataRawPage", method = RequestMethod.GET)
    public Result<?> getHistoryDataRawPage(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return client.getHistoryDataRawPage(deviceId, startDatetime, endDatetime, factorCodes, pageIndex, pageSize);
    }

    // 单因子计算
    @RequestMapping(value = "deviceFactorData/avgOfRaw", method = RequestMethod.GET)
    public Result<Float> avgOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        // Typed Result<Float>, so the client decodes the remote single-factor aggregate into a
        // float. The max, min and sum handlers take the same device, factor code and time range.
        return client.avgOfRaw(deviceId, factorCode, startDatetime, endDatetime);
    }

    @RequestMapping(value = "deviceFactorData/maxOfRaw", method = RequestMethod.GET)
    public Result<Float> maxOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return client.maxOfRaw(deviceId, factorCode, startDatetime, endDatetime);
    }

    @RequestMapping(value = "deviceFactorData/minOfRaw", method = RequestMethod.GET)
    public Result<Float> minOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return client.minOfRaw(deviceId, factorCode, startDatetime, endDatetime);
    }

    @RequestMapping(value = "deviceFactorData/sumOfRaw", method = RequestMethod.GET)
    public Result<Float> sumOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return client.sumOfRaw(deviceId, factorCode, startDatetime, endDatetime);
    }

    // 统计数据获取
    @RequestMapping(value = "deviceFactorData/getSpanData", method = RequestMethod.GET)
    public Result<?> getSpanData(String deviceId, int statisticsDimension, String[] factorCodes, long startDatetime, long endDatetime) {
        // statisticsDimension is a required int and is forwarded without any check here. The Raw
        // variant below differs only in path.
        return client.getSpanData(deviceId, statisticsDimension, factorCodes, startDatetime, endDatetime);
    }

    @RequestMapping(value = "deviceFactorData/getSpanDataRaw", method = RequestMethod.GET)
    public Result<?> getSpanDataRaw(String deviceId, int statisticsDimension, String[] factorCodes, long startDatetime, long endDatetime) {
        return client.getSpanDataRaw(deviceId, statisticsDimension, factorCodes, startDatetime, endDatetime);
    }


    // 指定时间因子校正值
    @RequestMapping(value = "deviceFactorData/updateCorrectValue", method = RequestMethod.POST)
    public Result<?> updateCorrectValue(UpdateCorrectValue value) {
        // Without @RequestBody, Spring binds UpdateCorrectValue from request parameters or form
        // fields rather than a JSON body. The client then sends the bound object as a JSON body.
        return client.updateCorrectValue(value);
    }

    // 按站点获取多因子统计数据
    @RequestMapping(value = "deviceFactorData/getStatisticsDeviceFactorData", method = RequestMethod.GET)
    public Result<?> getStatisticsDeviceFactorData(String deviceId, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        // beginTime and endTime are unannotated Long values, so they bind as null when absent
        // instead of failing like the primitive times above.
        return client.getStatisticsDeviceFactorData(deviceId, statisticsDimension, factorCodeArray, beginTime, endTime);
    }

    // 按站点数组获取多因子统计数据
    @RequestMapping(value = "deviceFactorData/getAllStatisticsDeviceFactorData", method = RequestMethod.GET)
    public Result<?> getAllStatisticsDeviceFactorData(String[] deviceIdArray, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return client.getAllStatisticsDeviceFactorData(deviceIdArray, statisticsDimension, factorCodeArray, beginTime, endTime);
    }

    @RequestMapping(value = "deviceFactorData/getStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    public Result<?> getStatisticsDeviceFactorDataRaw(String deviceId, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {

        return client.getStatisticsDeviceFactorDataRaw(deviceId, statisticsDimension, factorCodeArray, beginTime, endTime);

    }

    @RequestMapping(value = "deviceFactorData/getAllStatisticsDeviceFactorDataRaw", method = RequestMethod.GET)
    public Result<?> getAllStatisticsDeviceFactorDataRaw(String[] deviceIdArray, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {

        return client.getAllStatisticsDeviceFactorDataRaw(deviceIdArray, statisticsDimension, factorCodeArray, beginTime, endTime);

    }
}
