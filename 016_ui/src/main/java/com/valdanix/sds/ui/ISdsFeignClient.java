/*
 * Declares an OpenFeign client that posts device factor data to the sds service; the service name
 * is configurable and defaults to sds.
 */
package com.valdanix.sds.ui;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.api.service.ISdsApiService;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "${feign.service.sds:sds}", path = "sds/deviceFactorData", fallbackFactory = SdsFallbackFactory.class)
public interface ISdsFeignClient extends ISdsApiService {
    /**
     * Joined with the client path, this posts the JSON body to sds/deviceFactorData/addData.
     */
    @PostMapping("addData")
    Result<?> addData(@RequestBody DeviceFactorsData deviceFactorsData);
}
