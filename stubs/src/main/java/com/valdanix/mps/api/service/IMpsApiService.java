// Replacement of the MPS system's remote API IMpsApiService, written from its callers in SDS.
package com.valdanix.mps.api.service;

import com.valdanix.mps.api.dto.MyMsg;

/**
 * The MPS message-push queue (a remote Dubbo service).
 */
public interface IMpsApiService {

    /**
     * Puts a message on the push queue.
     */
    void putToQueue(MyMsg msg);
}
