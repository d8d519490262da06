/*
 * Serves read-only GET queries over summarized device statistics, where a series is chosen by
 * device id, factor code and a statistics interval (1 hour, 2 day, 3 month, 4 year). Every handler
 * logs its query parameters, validates them, makes one call to IDsmsService and wraps the returned
 * value with Result.newSuccess. The private check helpers throw ParamErrorException with an
 * ErrorCode and the field's label; nothing here catches it, so a rejected request leaves the
 * controller without a Result. Single-series history comes unpaged or marker-paged, multi-factor
 * history comes marker-paged or number-paged, and multi-device history comes number-paged.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.Result;
import com.valdanix.lib.http.annotation.InvokeLog;
import com.valdanix.platform.error.ErrorCode;
import com.valdanix.platform.exception.ParamErrorException;
import com.valdanix.platform.util.ParamCheckUtil;
import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.dto.DeviceSummaryGroupPageData;
import com.valdanix.sds.dto.SummaryGroupData;
import com.valdanix.sds.dto.SummaryGroupPageData;
import com.valdanix.sds.dto.SummaryHistoryData;
import com.valdanix.sds.dto.SummaryTimeValue;
import com.valdanix.sds.service.IDsmsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/sds/summary")
@RestController
@Tag(name = "数据汇总接口")
public class DsmsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DsmsController.class);

    @Autowired
    private IDsmsService dsmsService;


    /**
     * Query parameters bind by name, and a missing one arrives as null. The check helpers stop
     * that before the service runs, so the service only receives a non-empty device id, a
     * non-empty factor code and a non-null interval that has been passed to
     * TimeIntervalType.getType.
     */
    @RequestMapping(value = "/getLatestData", method = RequestMethod.GET)
    @Operation(summary = "获取最新一条统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCode", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true)
    })
    public Result<SummaryTimeValue> getLatestData(String deviceId, String factorCode, Integer timeInterval) {
        LOGGER.info("getLatestData - deviceId:{} factorCode:{} timeInterval:{}", deviceId, factorCode, timeInterval);
        checkDeviceId(deviceId);
        checkFactorCode(factorCode);
        checkTimeInterval(timeInterval);
        return Result.newSuccess(dsmsService.getLatestData(deviceId, factorCode, timeInterval));
    }

    /**
     * Validates the same three parameters as getLatestData. The two handlers differ only in which
     * service method supplies the single time value.
     */
    @RequestMapping(value = "/getFirstData", method = RequestMethod.GET)
    @Operation(summary = "获取第一条统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCode", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true)
    })
    public Result<SummaryTimeValue> getFirstData(String deviceId, String factorCode, Integer timeInterval) {
        LOGGER.info("getFirstData - deviceId:{} factorCode:{} timeInterval:{}", deviceId, factorCode, timeInterval);
        checkDeviceId(deviceId);
        checkFactorCode(factorCode);
        checkTimeInterval(timeInterval);
        return Result.newSuccess(dsmsService.getFirstData(deviceId, factorCode, timeInterval));
    }

    /**
     * Unpaged history for one device and factor. After the shared checks, checkTimeRange requires
     * both bounds and a startTime strictly before endTime, and the full list comes back in one
     * Result.
     */
    @RequestMapping(value = "/getHistoryData", method = RequestMethod.GET)
    @Operation(summary = "获取单因子历史统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCode", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true),
            @Parameter(name = "startTime", description = "开始时间", required = true),
            @Parameter(name = "endTime", description = "结束时间", required = true)
    })
    @InvokeLog
    public Result<List<SummaryTimeValue>> getHistoryData(String deviceId, String factorCode, Integer timeInterval, Long startTime, Long endTime) {
        LOGGER.info("getHistoryData - deviceId:{} factorCode:{} timeInterval:{} startTime:{} endTime:{}", deviceId, factorCode, timeInterval, startTime, endTime);
        checkDeviceId(deviceId);
        checkFactorCode(factorCode);
        checkTimeInterval(timeInterval);
        checkTimeRange(startTime, endTime);
        return Result.newSuccess(dsmsService.getHistoryData(deviceId, factorCode, timeInterval, startTime, endTime));
    }

    /* 单因子查询历史数据  */
    @RequestMapping(value = "/getSingleFactorHistoryData", method = RequestMethod.GET)
    @Operation(summary = "获取单因子历史统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCode", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true),
            @Parameter(name = "startTime", description = "开始时间", required = true),
            @Parameter(name = "endTime", description = "结束时间", required = true),
            @Parameter(name = "marker", description = "分页标志", required = true),
            @Parameter(name = "pageSize", description = "分页大小", required = true)
    })
    @InvokeLog
    public Result<SummaryHistoryData> getSingleFactorHistoryData(String deviceId, String factorCode, Integer timeInterval, Long startTime, Long endTime,
                                                                 @RequestParam(required = false) String marker, Integer pageSize) {
        // Marker-paged history for one series. The marker is optional at binding and reaches the
        // service unchanged, as null when absent, while pageSize must be positive; how the marker
        // selects a page is decided by the service.
        LOGGER.info("getSingleFactorHistoryData - deviceId:{} factorCode:{} timeInterval:{} startTime:{} endTime:{} marker:{} pageSize:{}",
                deviceId, factorCode, timeInterval, startTime, endTime, marker, pageSize);
        checkDeviceId(deviceId);
        checkFactorCode(factorCode);
        checkTimeInterval(timeInterval);
        checkTimeRange(startTime, endTime);
        // Rejects a null pageSize and any value of zero or below. For example, 0 fails with
        // PARAM_PAGE_INVALID, while 1 passes; no upper bound is applied here.
        checkPageParam(pageSize);

        return Result.newSuccess(dsmsService.getSingleFactorHistoryData(deviceId, factorCode, timeInterval, startTime, endTime, marker, pageSize));
    }

    /* 多因子查询历史数据  */
    @RequestMapping(value = "/getMultiFactorHistoryData", method = RequestMethod.GET)
    @Operation(summary = "获取多因子历史统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCodes", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true),
            @Parameter(name = "startTime", description = "开始时间", required = true),
            @Parameter(name = "endTime", description = "结束时间", required = true),
            @Parameter(name = "marker", description = "分页标志", required = true),
            @Parameter(name = "pageSize", description = "分页大小", required = true)
    })
    @InvokeLog
    public Result<SummaryGroupData> getMultiFactorHistoryData(String deviceId, String[] factorCodes, Integer timeInterval, Long startTime, Long endTime,
                                                              @RequestParam(required = false) String marker, Integer pageSize) {
        // The array is logged through JSON.toJSON because a Java array's own toString prints only
        // its type and hash, not the codes.
        LOGGER.info("getMultiFactorHistoryData - deviceId:{} factorCodes:{} timeInterval:{} startTime:{} endTime:{} marker:{} pageSize:{}",
                deviceId, JSON.toJSON(factorCodes), timeInterval, startTime, endTime, marker, pageSize);
        checkDeviceId(deviceId);
        // The null test comes first so that length is never read on a missing array, and both
        // cases report the factor-code field as empty. The individual codes inside the array are
        // not checked for emptiness.
        if (factorCodes == null || factorCodes.length == 0) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "因子编码");
        }
        checkTimeInterval(timeInterval);
        checkTimeRange(startTime, endTime);
        checkPageParam(pageSize);

        // Guava copies the array into a mutable ArrayList for the service, keeping order and
        // duplicates as sent. For example, ["a","b","a"] becomes a list of three.
        List<String> factors = Lists.newArrayList(factorCodes);
        return Result.newSuccess(dsmsService.getMultiFactorHistoryData(deviceId, factors, timeInterval, startTime, endTime, marker, pageSize));
    }

    /* 多因子查询分页历史数据  */
    @RequestMapping(value = "/getMultiFactorHistoryPageData", method = RequestMethod.GET)
    @Operation(summary = "获取多因子历史统计数据")
    @Parameters({
            @Parameter(name = "deviceId", description = "设备Id", required = true),
            @Parameter(name = "factorCodes", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true),
            @Parameter(name = "startTime", description = "开始时间", required = true),
            @Parameter(name = "endTime", description = "结束时间", required = true),
            @Parameter(name = "pageNum", description = "页码", required = true),
            @Parameter(name = "pageSize", description = "分页大小", required = true)
    })
    @InvokeLog
    public Result<SummaryGroupPageData> getMultiFactorHistoryPageData(String deviceId, String[] factorCodes, Integer timeInterval, Long startTime, Long endTime,
                                                                  Integer pageNum, Integer pageSize) {
        // Page-numbered variant of multi-factor history, validated inline with ParamCheckUtil
        // instead of the private helpers. It covers the same fields plus pageNum, which must be at
        // least 1.
        LOGGER.info("getMultiFactorHistoryPageData - deviceId:{}  factorCodes:{} timeInterval:{} startTime:{} endTime:{} pageNum:{} pageSize:{}",
                deviceId, JSON.toJSON(factorCodes), timeInterval, startTime, endTime, pageNum, pageSize);
        ParamCheckUtil.notEmpty(deviceId, ErrorCode.PARAM_EMPTY, "设备Id");
        // The expressions factorCodes.length, startTime < endTime and pageNum > 0 are evaluated as
        // arguments before isTrue runs. Each therefore relies on the notNull call before it having
        // stopped a null value; reordering them would let a null fail with a NullPointerException
        // during unboxing or dereference.
        ParamCheckUtil.notNull(factorCodes, ErrorCode.PARAM_EMPTY, "因子编码");
        ParamCheckUtil.isTrue(factorCodes.length > 0, ErrorCode.PARAM_EMPTY, "因子编码");
        ParamCheckUtil.notNull(timeInterval, ErrorCode.PARAM_EMPTY, "统计维度");
        ParamCheckUtil.notNull(startTime, ErrorCode.PARAM_EMPTY, "开始时间");
        ParamCheckUtil.notNull(endTime, ErrorCode.PARAM_EMPTY, "结束时间");
        ParamCheckUtil.notNull(endTime, ErrorCode.PARAM_EMPTY, "结束时间");
        // The start must be strictly earlier than the end. For example, startTime=1000 and
        // endTime=1000 make the condition false, matching the startTime >= endTime rule in
        // checkTimeRange.
        ParamCheckUtil.isTrue(startTime < endTime, ErrorCode.PARAM_TIME_INVALID, "");
        ParamCheckUtil.notNull(pageNum, ErrorCode.PARAM_EMPTY, "页码");
        ParamCheckUtil.isTrue(pageNum > 0, ErrorCode.PARAM_PAGE_INVALID, "");
        ParamCheckUtil.notNull(pageSize, ErrorCode.PARAM_EMPTY, "分页大小");
        ParamCheckUtil.isTrue(pageSize > 0, ErrorCode.PARAM_PAGE_INVALID, "分页大小");

        List<String> factors = Lists.newArrayList(factorCodes);
        return Result.newSuccess(dsmsService.getMultiFactorHistoryPageData(deviceId, factors, timeInterval, startTime, endTime, pageNum, pageSize));
    }

    /* 多设备查询分页历史数据  */
    @RequestMapping(value = "/getMultiDeviceHistoryPageData", method = RequestMethod.GET)
    @Operation(summary = "获取多因子历史统计数据")
    @Parameters({
            @Parameter(name = "deviceIds", description = "设备Id", required = false),
            @Parameter(name = "factorCodes", description = "因子编码", required = true),
            @Parameter(name = "timeInterval", description = "统计周期 1：小时，2：天，3：月，4：年", required = true),
            @Parameter(name = "startTime", description = "开始时间", required = true),
            @Parameter(name = "endTime", description = "结束时间", required = true),
            @Parameter(name = "pageNum", description = "页码，从1开始", required = true),
            @Parameter(name = "pageSize", description = "分页大小", required = true)
    })
    @InvokeLog
    public Result<DeviceSummaryGroupPageData> getMultiDeviceHistoryPageData(@RequestParam(required = false) String[] deviceIds, String[] factorCodes,
                                                                            Integer timeInterval, Long startTime, Long endTime,
                                                                            Integer pageNum, Integer pageSize) {
        // deviceIds is the only optional list parameter in this class. The remaining checks match
        // getMultiFactorHistoryPageData, except that no device id is required.
        LOGGER.info("getMultiDeviceHistoryPageData - deviceIds:{} factorCodes:{} timeInterval:{} startTime:{} endTime:{} pageNum:{} pageSize:{}",
                JSON.toJSONString(deviceIds), JSON.toJSON(factorCodes), timeInterval, startTime, endTime, pageNum, pageSize);
        ParamCheckUtil.notNull(factorCodes, ErrorCode.PARAM_EMPTY, "因子编码");
        ParamCheckUtil.isTrue(factorCodes.length > 0, ErrorCode.PARAM_EMPTY, "因子编码");
        ParamCheckUtil.notNull(timeInterval, ErrorCode.PARAM_EMPTY, "统计维度");
        ParamCheckUtil.notNull(startTime, ErrorCode.PARAM_EMPTY, "开始时间");
        ParamCheckUtil.notNull(endTime, ErrorCode.PARAM_EMPTY, "结束时间");
        ParamCheckUtil.isTrue(startTime < endTime, ErrorCode.PARAM_TIME_INVALID, "");
        ParamCheckUtil.notNull(pageNum, ErrorCode.PARAM_EMPTY, "页码");
        ParamCheckUtil.isTrue(pageNum > 0, ErrorCode.PARAM_PAGE_INVALID, "");
        ParamCheckUtil.notNull(pageSize, ErrorCode.PARAM_EMPTY, "分页大小");
        ParamCheckUtil.isTrue(pageSize > 0, ErrorCode.PARAM_PAGE_INVALID, "分页大小");

        // An absent deviceIds stays null instead of becoming an empty list, and what null means is
        // left to the service. A list that is given is copied as sent.
        List<String> devices = deviceIds == null ? null : Lists.newArrayList(deviceIds);
        List<String> factors = Lists.newArrayList(factorCodes);
        return Result.newSuccess(dsmsService.getMultiDeviceHistoryPageData(devices, factors, timeInterval, startTime, endTime, pageNum, pageSize));
    }


    /**
     * A null interval is rejected with the interval label. The value returned by getType is
     * discarded, so the call is made only for its effect, and an unknown code stops the request
     * here only if getType throws.
     */
    private void checkTimeInterval(Integer timeInterval) {
        if (timeInterval == null) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "统计维度");
        }
        TimeIntervalType.getType(timeInterval);
    }

    /**
     * Spring's StringUtils.isEmpty rejects only null and "". A whitespace-only id such as " "
     * passes on to the service.
     */
    private void checkDeviceId(String deviceId) {
        if (StringUtils.isEmpty(deviceId)) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "设备Id");
        }
    }

    /**
     * Follows the same rule as checkDeviceId: only null and the empty string fail.
     */
    private void checkFactorCode(String factorCode) {
        if (StringUtils.isEmpty(factorCode)) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "因子编码");
        }
    }

    /**
     * The null checks come first because startTime >= endTime unboxes both Longs. Equal bounds
     * fail, so start 6 with end 6 is refused, while start 5 with end 6 passes.
     */
    private void checkTimeRange(Long startTime, Long endTime) {
        if (startTime == null) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "开始时间");
        }
        if (endTime == null) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "结束时间");
        }
        if (startTime >= endTime) {
            throw new ParamErrorException(ErrorCode.PARAM_TIME_INVALID);
        }
    }

    /**
     * A null size reports the page-size label, while zero or a negative size fails with
     * PARAM_PAGE_INVALID and no field label.
     */
    private void checkPageParam(Integer pageSize) {
        if (pageSize == null) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "分页大小");
        }
        if (pageSize <= 0) {
            throw new ParamErrorException(ErrorCode.PARAM_PAGE_INVALID);
        }
    }

    private void checkTenantId(String tenantId) {
        if (StringUtils.isEmpty(tenantId)) {
            throw new ParamErrorException(ErrorCode.PARAM_EMPTY, "租户ID");
        }
    }
}
