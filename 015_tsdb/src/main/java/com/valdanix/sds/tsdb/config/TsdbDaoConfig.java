/*
 * Wires the Baidu TSDB client and the repositories built on it into the Spring context. The whole
 * configuration loads only when the save store or either the hot or cold read store is set to
 * tsdb. Inside it, the save repository appears only when saving uses tsdb, and the read and
 * statistics repositories appear only when a read store does. Every repository receives the single
 * TsdbClient bean, and the writers also get the write-rate limit from TsdbProperties.
 */
package com.valdanix.sds.tsdb.config;

import com.baidubce.BceClientConfiguration;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.tsdb.TsdbClient;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataReadRepository;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataStatisticsReadRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Any one of the three settings equal to tsdb is enough to load this class and its unconditional
 * beans.
 */
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('tsdb') or '${sds.read.storage.cold.database}'.equals('tsdb') or '${sds.read.storage.hot.database}'.equals('tsdb')")
@Configuration
@EnableConfigurationProperties(TsdbProperties.class)
public class TsdbDaoConfig {
    private static final Logger logger = LoggerFactory.getLogger(TsdbDaoConfig.class);
    @Autowired
    private TsdbProperties tsdbProperties;

    @Bean
    public TsdbClient tsdbClient() {
        logger.info(">>>>> sds tsdb: bean for {}", TsdbClient.class);
        // The access key, secret and endpoint are taken as they stand from the sds.bce.tsdb
        // properties.
        BceClientConfiguration config = new BceClientConfiguration()
                .withCredentials(new DefaultBceCredentials(tsdbProperties.getAccessKey(), tsdbProperties.getAccessSecret()))
                .withEndpoint(tsdbProperties.getEndpoint());
        return new TsdbClient(config);
    }

    /**
     * The older TSDB repository, which the Mongo-to-TSDB dumps and the DeviceFactorsEvent listener
     * write through.
     */
    @Bean
    public TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository(TsdbClient tsdbClient,
            com.valdanix.sds.dao.normal.IDeviceFactorRepository deviceFactorRepository,
            IDeviceFilteringConfigService deviceFilteringConfigService,
            com.valdanix.sds.service.impl.DeviceFactorServiceImpl deviceFactorService) {
        // Created whenever this configuration loads, regardless of the save and read settings. It
        // takes the IDeviceFactorRepository and DeviceFactorServiceImpl from different packages
        // than the repositories below, plus the write-rate limit, which is 32000 unless
        // configured.
        return new TsdbDeviceFactorDataRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService,
                deviceFactorService, tsdbProperties.getLimitedWriteRate());
    }

    @ConditionalOnExpression("'${sds.save.storage.database}'.equals('tsdb')")
    @Bean
    public TsdbFactorDataSaveRepository tsdbSaveRepository(TsdbClient tsdbClient,
                                                           IDeviceFactorRepository deviceFactorRepository) {
        logger.info(">>>>> sds tsdb: bean for {}", TsdbFactorDataSaveRepository.class);
        // The write-rate limit is passed on; TsdbProperties defaults it to 32000.
        return new TsdbFactorDataSaveRepository(tsdbClient, deviceFactorRepository, tsdbProperties.getLimitedWriteRate());
    }

    @ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tsdb') or '${sds.read.storage.hot.database}'.equals('tsdb')")
    @Bean
    public TsdbFactorDataReadRepository tsdbReadRepository(TsdbClient tsdbClient,
                                                           IDeviceFactorRepository deviceFactorRepository,
                                                           IDeviceFilteringConfigService deviceFilteringConfigService,
                                                           DeviceFactorServiceImpl deviceFactorService,
                                                           TsdbSdsReadCfg readCfg) {
        logger.info(">>>>> sds tsdb: bean for {}", TsdbFactorDataReadRepository.class);
        // TsdbSdsReadCfg must be supplied by another bean in the context, or this bean cannot be
        // created.
        return new TsdbFactorDataReadRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, readCfg);
    }

    @ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tsdb') or '${sds.read.storage.hot.database}'.equals('tsdb')")
    @Bean
    public TsdbFactorDataStatisticsReadRepository tsdbStatisticsReadRepository(
            TsdbClient tsdbClient,
            IDeviceFactorRepository deviceFactorRepository,
            IDeviceFilteringConfigService deviceFilteringConfigService,
            DeviceFactorServiceImpl deviceFactorService,
            TsdbSdsReadCfg readCfg) {
        logger.info(">>>>> sds tsdb: bean for {}", TsdbFactorDataStatisticsReadRepository.class);
        // Takes the same dependencies as the read repository under the same condition, so the two
        // beans always exist together.
        return new TsdbFactorDataStatisticsReadRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, readCfg);
    }
}
