/*
 * Sets up the time-series database client, the device-factor repository built on it, and an
 * optional Mongo-to-TSDB job, all only when sds.db equals tsdb. The client is created from the
 * access key, secret and endpoint in TsdbProperties and is then injected into the repository,
 * which also receives the configured write-rate limit.
 */
package com.valdanix.sds.config;

import com.baidubce.BceClientConfiguration;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.tsdb.TsdbClient;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.job.transfer.MongoToTsdbJob;
import com.valdanix.sds.service.IDeviceFilteringConfigService;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TsdbProperties.class)
@ConditionalOnExpression("'${sds.db}'.equals('tsdb')")
public class TsdbConfig {
    private static final Logger logger = LoggerFactory.getLogger(TsdbConfig.class);

    @Autowired
    private TsdbProperties tsdbProperties;


    @Bean
    @ConditionalOnExpression("'${sds.db}'.equals('tsdb')")
    public TsdbClient tsdbClient() {
        logger.info(">>>>> SDS: bean for TsdbClient");
        // The client authenticates with the access key and secret and sends its requests to the
        // configured endpoint.
        BceClientConfiguration config = new BceClientConfiguration()
                .withCredentials(new DefaultBceCredentials(tsdbProperties.getAccessKey(), tsdbProperties.getAccessSecret()))
                .withEndpoint(tsdbProperties.getEndpoint());
        return new TsdbClient(config);
    }

    @Bean
    @ConditionalOnExpression("'${sds.db}'.equals('tsdb')")
    @Autowired
    public TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository, IDeviceFilteringConfigService deviceFilteringConfigService, DeviceFactorServiceImpl deviceFactorService) {
        logger.info(">>>>> SDS: bean for TsdbDeviceFactorDataRepository");
        // The write-rate limit comes straight from TsdbProperties; this repository is the bean
        // that BeanConfig passes, possibly as null, to the device-factors listener.
        return new TsdbDeviceFactorDataRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, tsdbProperties.getLimitedWriteRate());
    }

    @Bean
    @ConditionalOnProperty("sds.bce.tsdb.job-enable")
    public MongoToTsdbJob mongoToTsdbJob() {
        logger.info(">>>>> SDS: bean for MongoToTsdbJob");
        return new MongoToTsdbJob();
    }
}
