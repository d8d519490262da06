package com.valdanix.sds.ui;

import com.valdanix.dto.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Feign fallback factories: a logger and the failed result handed back in place of
 * the remote answer.
 */
public abstract class AbstractFallbackFactory {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A failed Result that carries the cause's message.
     */
    protected Result<?> getDefaultResult(Throwable cause) {
        return Result.newFaild("接口调用失败，触发熔断：" + cause.getMessage());
    }
}
