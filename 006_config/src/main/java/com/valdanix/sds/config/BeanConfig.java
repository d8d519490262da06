/*
 * Wires the device-factor listener and its two transformers into the Spring context, plus an
 * asynchronous task executor. The listener bean takes both transformers as parameters, so Spring
 * builds them before it regardless of declaration order. Both transformers receive the same
 * DeviceFactorServiceImpl bean, and the listener and the model transformer share the central cache
 * service.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.filtering.ElementFilterCacheService;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.job.transfer.MongoToTsdbTransformer;
import com.valdanix.sds.listener.DeviceFactorsListener;
import com.valdanix.sds.service.MsgPublishService;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;
import com.valdanix.util.redis.ICentralCacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

@Configuration
@EnableConfigurationProperties(TlogProperties.class)
public class BeanConfig {
    private Logger log = LoggerFactory.getLogger(BeanConfig.class);

    @Bean
    public DeviceFactorsListener deviceFactorsListener(
            MsgPublishService msgPublishService,
            DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
            @Autowired(required = false) IDeviceFactorDataRepository deviceFactorDataRepository,
            @Autowired(required = false) TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
            MongoToTsdbTransformer mongoToTsdbTransformer,
            ElementFilterCacheService elementFilterCacheService,
            ICentralCacheService centralCacheService) {
        return new DeviceFactorsListener(
                msgPublishService,
                deviceFactorDataToModelTransformer,
                deviceFactorDataRepository,
                tsdbDeviceFactorDataRepository,
                mongoToTsdbTransformer,
                elementFilterCacheService,
                centralCacheService
        );
    }

    /**
     * mongo数据迁移 bean
     */
    @Bean
    public MongoToTsdbTransformer mongoToTsdbTransformer(IDeviceFactorRepository deviceFactorRepository, DeviceFactorServiceImpl deviceFactorService) {
        // The repository and service are resolved from the context, and this same transformer
        // instance is the one injected into the listener above.
        return new MongoToTsdbTransformer(deviceFactorRepository, deviceFactorService);
    }

    /**
     * 设备因子数据转换为模型的 bean
     */
    @Bean
    @Autowired
    public DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer(ICentralCacheService centralCacheService, DeviceFactorServiceImpl deviceFactorService) {
        return new DeviceFactorDataToModelTransformer(centralCacheService, deviceFactorService);
    }


    @Bean
    public TaskExecutor taskExecutor() {
        // SimpleAsyncTaskExecutor starts a new thread for every submitted task and does not reuse
        // threads, so by default concurrency grows with the number of tasks submitted.
        return new SimpleAsyncTaskExecutor();
    }
}
