/*
 * Wires the device-factor data pipeline as Spring beans: a processing service combines a message
 * publisher, a realtime-save service, a transformer and optional Mongo and TSDB save repositories,
 * while listeners either feed it events or act after data is saved. There are two parallel
 * transformer sets. The factor-package pair serves the processing service. The job.transfer pair
 * serves the older DeviceFactorsListener, which writes through the dao.mongo and dao.tsdb
 * repositories. Storage repositories are injected with required=false, so each bean is still
 * built, with null in place of a disabled store. A task executor and the ordered statistics
 * interval chain are also provided.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.filtering.ElementFilterCacheService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.listener.DeviceFactorDataListener;
import com.valdanix.sds.listener.DeviceFactorsListener;
import com.valdanix.util.redis.ICentralCacheService;
import com.valdanix.sds.listener.DeviceFactorDataSavedListener;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.service.DeviceFactorDataProcessService;
import com.valdanix.sds.service.IDeviceFactorDataProcessService;
import com.valdanix.sds.service.ISdsRealtimeSaveService;
import com.valdanix.sds.service.MsgPublishService;
import com.valdanix.sds.statistics.IntervalChain;
import com.valdanix.sds.transformer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.transformer.MongoToTsdbTransformer;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;

import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

@Configuration
@EnableConfigurationProperties(ReadStorageProperties.class)
public class BeanConfig {
    private Logger log = LoggerFactory.getLogger(BeanConfig.class);


    /**
     * This listener exists only when sds.process.impl is exactly "event". With any other value or
     * none, nothing in this configuration hands events to the processing service through it.
     */
    @Bean
    @ConditionalOnProperty(name = "sds.process.impl", havingValue = "event")
    public DeviceFactorDataListener deviceFactorsListener(IDeviceFactorDataProcessService deviceFactorDataProcessService) {
        return new DeviceFactorDataListener(deviceFactorDataProcessService);
    }

    /**
     * Either save repository arrives as null when its bean is absent. For example, TsdbConfig
     * creates no TsdbFactorDataSaveRepository unless sds.save.storage.databases.tsdb.enabled is
     * "true", so the service must cope with a missing store.
     */
    @Bean
    public IDeviceFactorDataProcessService deviceFactorDataProcessService(MsgPublishService msgPublishService, ISdsRealtimeSaveService realtimeSaveService, DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
                                                                          @Autowired(required = false) IMongoFactorDataSaveRepository mongoFactorDataSaveRepository,
                                                                          @Autowired(required = false) TsdbFactorDataSaveRepository tsdbFactorDataSaveRepository) {
        return new DeviceFactorDataProcessService(msgPublishService, realtimeSaveService, deviceFactorDataToModelTransformer, mongoFactorDataSaveRepository,
                tsdbFactorDataSaveRepository);
    }

    /**
     * The listener runs after a save, using the same two optional repositories (null when absent),
     * the element filter cache and the realtime-save service.
     */
    @Bean
    public DeviceFactorDataSavedListener deviceFactorsSavedListener(@Autowired(required = false) IMongoFactorDataSaveRepository mongoFactorDataSaveRepository,
                                                                    @Autowired(required = false) TsdbFactorDataSaveRepository tsdbFactorDataSaveRepository, ElementFilterCacheService elementFilterCacheService,
                                                                    ISdsRealtimeSaveService realtimeSaveService) {
        return new DeviceFactorDataSavedListener(mongoFactorDataSaveRepository, tsdbFactorDataSaveRepository, elementFilterCacheService, realtimeSaveService);
    }

    /**
     * This factor-package transformer shares the injected DeviceFactorServiceImpl with
     * deviceFactorDataToModelTransformer below.
     */
    @Bean
    public MongoToTsdbTransformer mongoToTsdbTransformer(IDeviceFactorRepository deviceFactorRepository, DeviceFactorServiceImpl deviceFactorService) {
        return new MongoToTsdbTransformer(deviceFactorRepository, deviceFactorService);
    }

    @Autowired
    @Bean
    public DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer(DeviceFactorServiceImpl deviceFactorService) {
        return new DeviceFactorDataToModelTransformer(deviceFactorService);
    }

    /**
     * SimpleAsyncTaskExecutor starts a new thread for each task and keeps no pool, so the number
     * of concurrent tasks is not bounded here.
     */
    @Bean
    public TaskExecutor taskExecutor() {
        return new SimpleAsyncTaskExecutor();
    }

    /**
     * The older data pipeline: DeviceFactorsEvent (SdsApiServiceImpl.addData) to the Mongo store,
     * with the job.transfer transformers it and the 003 data services use.
     */
    @Bean
    public DeviceFactorsListener deviceFactorsEventListener(MsgPublishService msgPublishService,
            com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer jobDeviceFactorDataToModelTransformer,
            @Autowired(required = false) IDeviceFactorDataRepository mongoRepository,
            @Autowired(required = false) TsdbDeviceFactorDataRepository tsdbRepository,
            com.valdanix.sds.job.transfer.MongoToTsdbTransformer jobMongoToTsdbTransformer) {
        // Fully qualified job.transfer types are needed because their simple names clash with the
        // imported factor-package transformers. The two job beans defined below are matched here
        // by type.
        return new DeviceFactorsListener(msgPublishService, jobDeviceFactorDataToModelTransformer, mongoRepository,
                tsdbRepository, jobMongoToTsdbTransformer);
    }

    /**
     * This transformer depends on the central cache and on the service.impl
     * DeviceFactorServiceImpl, which is a different class from the factor.service.impl one used
     * above.
     */
    @Bean
    public com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer jobDeviceFactorDataToModelTransformer(
            ICentralCacheService centralCacheService, com.valdanix.sds.service.impl.DeviceFactorServiceImpl deviceFactorService) {
        return new com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer(centralCacheService, deviceFactorService);
    }

    /**
     * The distinct method name gives a distinct bean name, so this bean and mongoToTsdbTransformer
     * can sit side by side in the context.
     */
    @Bean
    public com.valdanix.sds.job.transfer.MongoToTsdbTransformer jobMongoToTsdbTransformer(
            com.valdanix.sds.dao.normal.IDeviceFactorRepository deviceFactorRepository,
            com.valdanix.sds.service.impl.DeviceFactorServiceImpl deviceFactorService) {
        return new com.valdanix.sds.job.transfer.MongoToTsdbTransformer(deviceFactorRepository, deviceFactorService);
    }

    /**
     * The summary intervals in their order, e.g. HOUR,DAY (sds.dsms.interval-chain).
     */
    @Bean
    public IntervalChain intervalChain(@Value("${sds.dsms.interval-chain}") List<String> chains) {
        // Spring converts the comma-separated property into a list in order, so "HOUR,DAY" becomes
        // ["HOUR", "DAY"]. With no default given, a missing property stops startup.
        return new IntervalChain(chains);
    }

}
