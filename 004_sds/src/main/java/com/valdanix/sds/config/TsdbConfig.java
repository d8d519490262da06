/*
 * Wires the TSDB client and the beans that move device factor data into TSDB. The whole class is
 * active only when the expression ${bce.tsdb.enabled} evaluates to true. Some beans depend on
 * further switches: the Mongo-to-TSDB job, the Mongo save listener and the Kafka listener. The
 * client, the TSDB repository and both transformers are always created. A single
 * MongoToTsdbTransformer instance is shared by the Mongo listener and the Kafka listener. The
 * Kafka listener also first turns each message into Mongo models with
 * DeviceFactorDataToModelTransformer.
 */
package com.valdanix.sds.config;

import com.baidubce.BceClientConfiguration;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.tsdb.TsdbClient;
import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.job.transfer.MongoToTsdbJob;
import com.valdanix.sds.job.transfer.MongoToTsdbTransformer;
import com.valdanix.sds.job.transfer.ToTsdbKafkaListener;
import com.valdanix.sds.job.transfer.ToTsdbMongoEventListener;
import com.valdanix.sds.service.impl.DeviceFactorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
// 开启应用配置
@EnableConfigurationProperties(TsdbProperties.class)
// 开启应用
@ConditionalOnExpression("${bce.tsdb.enabled}")
public class TsdbConfig {

    /**
     * Field-injected properties are read by tsdbClient and toTsdbKafkaListener, while the Mongo
     * listener receives its own copy as a parameter.
     */
    @Autowired
    private TsdbProperties tsdbProperties;

    @Bean
    public TsdbClient tsdbClient() {
        // The client authenticates with the configured access key and secret against the
        // configured endpoint.
        BceClientConfiguration config = new BceClientConfiguration()
                // bce公钥
                .withCredentials(new DefaultBceCredentials(
                        tsdbProperties.getAccessKey(),
                        tsdbProperties.getAccessSecret()
                ))
                // tsdb access url
                .withEndpoint(tsdbProperties.getEndpoint());

        return new TsdbClient(config);
    }

    @Bean
    public TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository() {
        // The repository is created with no arguments, so any collaborators it needs must be
        // injected into it by Spring.
        return new TsdbDeviceFactorDataRepository();
    }

    /**
     * mongo->tsdb 启动同步
     */
    @Bean
    // 仅仅在配置bce.tsdb.job-enable的情况下才会生效，没使用@Conditionnal注解的话，是默认生效
    @ConditionalOnProperty("bce.tsdb.job-enable")
    public MongoToTsdbJob mongoToTsdbJob() {
        return new MongoToTsdbJob();
    }

    @Bean
    public MongoToTsdbTransformer mongoToTsdbTransformer(IDeviceFactorRepository deviceFactorRepository,
                                                         DeviceFactorService deviceFactorService) {
        // This transformer is the mapping from a Mongo DeviceDataModel to a TSDB DeviceFactorData,
        // used by both listeners.
        return new MongoToTsdbTransformer(deviceFactorRepository, deviceFactorService);
    }

    /**
     * mongo -> tsdb 实时获取
     * 配置bce.tsdb.mongo-listener-enable 为true才会生效
     */
    @Bean
    @ConditionalOnProperty("bce.tsdb.mongo-listener-enable")
    public ToTsdbMongoEventListener toTsdbMongoEventListener(
            MongoToTsdbTransformer mongoToTsdbTransformer,
            TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
            IDeviceFactorDataRepository mongoDataRepository,
            TsdbProperties tsdbProperties) {
        return new ToTsdbMongoEventListener(
                mongoToTsdbTransformer,
                tsdbDeviceFactorDataRepository,
                mongoDataRepository,
                tsdbProperties
        );
    }

    @Bean
    public DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer(ICentralCacheService centralCacheService,
                                                                                 DeviceFactorService deviceFactorService) {
        // This transformer expands a Kafka DeviceFactorsData payload into Mongo DeviceDataModel
        // instances.
        return new DeviceFactorDataToModelTransformer(centralCacheService, deviceFactorService);
    }


    @Bean
    // 仅仅在配置bce.tsdb.kafka-listener-enable的情况下才会生效
    @ConditionalOnProperty(name = "bce.tsdb.kafka-listener-enable")
    public ToTsdbKafkaListener toTsdbKafkaListener(
            DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
            MongoToTsdbTransformer mongoToTsdbTransformer,
            TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository) {
        return new ToTsdbKafkaListener(
                tsdbProperties,
                deviceFactorDataToModelTransformer,
                mongoToTsdbTransformer,
                tsdbDeviceFactorDataRepository
        );
    }

}
