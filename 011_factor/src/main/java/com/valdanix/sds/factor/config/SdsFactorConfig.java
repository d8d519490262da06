/*
 * Holds the cache expiry in seconds from the property sds.factor.cacheExpireAfterWriteSeconds, 30
 * if unset; FactorsCache reads it once at init, so later setter calls leave the built cache
 * unchanged.
 */
package com.valdanix.sds.factor.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SdsFactorConfig {
    @Value("${sds.factor.cacheExpireAfterWriteSeconds:30}")
    private Long cacheExpireAfterWriteSeconds;

    public Long getCacheExpireAfterWriteSeconds() {
        return cacheExpireAfterWriteSeconds;
    }

    public void setCacheExpireAfterWriteSeconds(Long cacheExpireAfterWriteSeconds) {
        this.cacheExpireAfterWriteSeconds = cacheExpireAfterWriteSeconds;
    }
}
