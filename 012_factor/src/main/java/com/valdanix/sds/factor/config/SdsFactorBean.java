/*
 * Registers a default RedisLock bean for the factor module; ConditionalOnMissingBean makes Spring
 * create it only when the context holds no other RedisLock bean, so an application can supply its
 * own.
 */
package com.valdanix.sds.factor.config;

import com.valdanix.sds.lock.RedisLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SdsFactorBean {
    private static final Logger logger = LoggerFactory.getLogger(SdsFactorBean.class);

    @Bean
    @ConditionalOnMissingBean
    public RedisLock redisLock(){
        logger.info(">>>>> sds-factor: bean for RedisLock");
        return new RedisLock();
    }
}
