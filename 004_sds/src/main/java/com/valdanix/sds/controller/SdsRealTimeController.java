/*
 * Serves real-time factor values from SdsRealtimeService, either as a list for one device id or as
 * a map of lists for several ids. Both GET handlers bind the ids from request parameters, log the
 * request, and wrap the service result in a success Result. An exception is logged with its stack
 * trace and returned as a failure Result carrying its message, so it does not propagate. The base
 * path is shared with OriginalSdsRealTimeController, so the method paths of the two controllers
 * must stay distinct.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.service.impl.SdsRealtimeService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds/deviceFactorData")
public class SdsRealTimeController {
    private static final Logger logger = LoggerFactory.getLogger(SdsRealTimeController.class);

    @Autowired
    private SdsRealtimeService service;

    @RequestMapping(value = "/getRealTimeData", method = RequestMethod.GET)
    public Result<?> getRealTimeData(String deviceId) {
        logger.info("getRealTimeData, deviceId:{}", deviceId);
        try {
            List<FactorValueTimeDto> list = service.get(deviceId);
            return Result.newSuccess(list);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }

    @RequestMapping(value = "/getRealTimeDataBatch", method = RequestMethod.GET)
    public Result<?> getRealTimeDataBatch(String[] deviceIds) {
        logger.info("getRealTimeDataBatch - deviceIds:{}", JSON.toJSONString(deviceIds));
        try {
            Map<String, List<FactorValueTimeDto>> map = service.get(deviceIds);
            return Result.newSuccess(map);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return Result.newFaild(e.getMessage());
        }
    }
}
