/*
 * Gives Feign a substitute sds client when a call fails, so callers receive a result object rather
 * than the failure.
 */
package com.valdanix.sds.ui;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorsData;

import org.springframework.cloud.openfeign.FallbackFactory;

import org.springframework.stereotype.Component;

@Component
public class SdsFallbackFactory extends AbstractFallbackFactory implements FallbackFactory<ISdsFeignClient> {

    @Override
    public ISdsFeignClient create(Throwable cause) {
        // Logs the cause when the fallback is created, before any method on it runs.
        logger.error(cause.getMessage(), cause);
        return new ISdsFeignClient() {
            @Override
            public Result<?> addData(DeviceFactorsData deviceFactorsData) {
                // Returns the default result built from the cause that triggered this fallback.
                return getDefaultResult(cause);
            }
        };
    }

}
