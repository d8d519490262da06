/*
 * Connects to Baidu BCE TSDB using the access key, secret and endpoint from TsdbProperties, then
 * builds read, statistics-read and save repositories that all share that single client. The client
 * bean itself has no condition, while each repository depends on a flag. Both read beans follow
 * sds.read.storage.databases.tsdb.enabled, and the save bean follows
 * sds.save.storage.databases.tsdb.enabled. When the save flag is off, the optional
 * TsdbFactorDataSaveRepository parameters in BeanConfig receive null.
 */
package com.valdanix.sds.config;

import com.baidubce.BceClientConfiguration;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.tsdb.TsdbClient;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.tsdb.config.TsdbSdsReadCfg;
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

@Configuration
@EnableConfigurationProperties(value = TsdbProperties.class)
public class TsdbConfig {
    private static final Logger logger = LoggerFactory.getLogger(TsdbConfig.class);


    @Autowired
    private TsdbProperties tsdbProperties;

    @Bean
    public TsdbClient tsdbClient() {
        logger.info(">>>>> SDS: bean for TsdbClient");
        // Credentials and endpoint are fixed when the client is built, so later property changes
        // do not reach the shared client.
        BceClientConfiguration config = new BceClientConfiguration().withCredentials(
                new DefaultBceCredentials(tsdbProperties.getAccessKey(), tsdbProperties.getAccessSecret()))
                .withEndpoint(tsdbProperties.getEndpoint());
        return new TsdbClient(config);
    }

    /**
     * The placeholder is replaced inside the quoted string before SpEL compares it, so only the
     * exact lowercase text true enables the bean. "TRUE" or "yes" leaves it off.
     */
    @ConditionalOnExpression("'${sds.read.storage.databases.tsdb.enabled}'.equals('true')")
    @Bean
    @Autowired
    public TsdbFactorDataReadRepository tsdbReadRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository, IDeviceFilteringConfigService deviceFilteringConfigService, DeviceFactorServiceImpl deviceFactorService, TsdbSdsReadCfg tsdbSdsReadCfg) {
        logger.info(">>>>> sds read: bean for TsdbDeviceFactorDataRepository");
        return new TsdbFactorDataReadRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, tsdbSdsReadCfg);
    }

    /**
     * This uses the same read flag as tsdbReadRepository, so the two read repositories are always
     * created together or not at all.
     */
    @ConditionalOnExpression("'${sds.read.storage.databases.tsdb.enabled}'.equals('true')")
    @Bean
    @Autowired
    public TsdbFactorDataStatisticsReadRepository tsdbStatisticsReadRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository, IDeviceFilteringConfigService deviceFilteringConfigService, DeviceFactorServiceImpl deviceFactorService, TsdbSdsReadCfg tsdbSdsReadCfg) {
        logger.info(">>>>> sds read: bean for TsdbFactorDataStatisticsReadRepository");
        return new TsdbFactorDataStatisticsReadRepository(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, tsdbSdsReadCfg);
    }

    /**
     * The save flag is separate from the read flag, so TSDB can be written without being read, or
     * read without being written.
     */
    @ConditionalOnExpression("'${sds.save.storage.databases.tsdb.enabled}'.equals('true')")
    @Bean
    @Autowired
    public TsdbFactorDataSaveRepository tsdbSaveRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository) {
        logger.info(">>>>> sds save: bean for TsdbDeviceFactorDataSaveRepository");
        // Only the save repository receives the write-rate limit from TsdbProperties; the read
        // repositories get tsdbSdsReadCfg instead.
        return new TsdbFactorDataSaveRepository(tsdbClient, deviceFactorRepository, tsdbProperties.getLimitedWriteRate());
    }
}
