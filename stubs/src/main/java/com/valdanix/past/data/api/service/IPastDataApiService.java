// Replacement of the past-data system's remote API IPastDataApiService, written from its callers in SDS.
package com.valdanix.past.data.api.service;

import com.valdanix.past.data.api.dto.BusinessData;

/**
 * The past-data system (a remote Dubbo service): reprocesses a device's late or historical data.
 */
public interface IPastDataApiService {

    /**
     * Hands over a device's earliest data time of a batch.
     */
    void process(BusinessData data);
}
