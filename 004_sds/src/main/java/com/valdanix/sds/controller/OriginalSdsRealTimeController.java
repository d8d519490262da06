/*
 * Exposes one POST endpoint that returns a sorted, paged view of real-time data for a list of
 * devices. The body's device ids, sort field and direction, page index and page size go unchanged
 * to OriginalSdsRealtimeService.getPage, and the resulting QueryResult is wrapped in a success
 * Result. Any exception is caught here and returned as a failure Result with its message, so it
 * does not reach the shared exception advice.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.QueryPageDto;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.service.impl.OriginalSdsRealtimeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds/deviceFactorData")
public class OriginalSdsRealTimeController {

    private static final Logger logger = LoggerFactory.getLogger(OriginalSdsRealTimeController.class);

    @Autowired
    private OriginalSdsRealtimeService service;

    @PostMapping("getPageRealTimeDataBatch")
    public Result<?> getPage(@RequestBody QueryPageDto queryDto){
        logger.info("getPage - {}", JSON.toJSONString(queryDto));
        long start = System.currentTimeMillis();
        try {
            QueryResult<SdsRealTimeDataDto> qr = service.getPage(queryDto.getDeviceIds(), queryDto.getSortField(), queryDto.getSortDirection(), queryDto.getPageIndex(), queryDto.getPageSize());
            // The cost is measured from the start taken before the service call, and the logged
            // size is the number of items in the returned page.
            logger.info("getPage - cost:{} size:{}", System.currentTimeMillis() - start, qr.getItems().size());
            return Result.newSuccess(qr);
        } catch (Exception e) {
            logger.error("getPage - exception, cost:{}", System.currentTimeMillis() - start, e);
            return Result.newFaild(e.getMessage());
        }
    }
}
