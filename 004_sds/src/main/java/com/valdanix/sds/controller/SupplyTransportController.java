/*
 * Accepts a supplementary-transmission record as a JSON body and stores it through
 * ISupplyTransportService.saveModel, returning what that call gives back as a success Result. A
 * missing body, start time or end time is rejected with a failure Result before the service is
 * called.
 */
package com.valdanix.sds.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.sds.service.ISupplyTransportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController("sds")
@RequestMapping("sds")
public class SupplyTransportController {
    private static final Logger logger = LoggerFactory.getLogger(SupplyTransportController.class);

    @Autowired
    ISupplyTransportService service;

    @RequestMapping(value = "addSupplyTransport", method = RequestMethod.POST)
    public Result<?> addSupplyTransport(@RequestBody SupplementaryTransmission supplementaryTransmission) {
        logger.info("addSupplyTransport, {}", JSON.toJSONString(supplementaryTransmission));
        // Only the presence of the start and end times is checked. Their values and their order
        // are not compared here.
        if(supplementaryTransmission==null ||
                supplementaryTransmission.getStartTime()==null ||
                supplementaryTransmission.getEndTime()==null
        ){
            return Result.newFaild("参数不正确");
        }
        // The result of saveModel is passed through as the Result payload without further checks.
        return  Result.newSuccess(service.saveModel(supplementaryTransmission));
    }


}
