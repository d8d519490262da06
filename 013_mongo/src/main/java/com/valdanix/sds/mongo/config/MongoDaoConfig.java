/*
 * Registers MongoDB-backed factor-data repositories as Spring beans. They are registered only when
 * the save store or either read store is set to mongodb. Each repository has a plain and a Month
 * variant, and sds.split.month decides which one of each pair is built, so the two never coexist.
 * Every bean is constructed around the same injected MongoTemplate.
 */
package com.valdanix.sds.mongo.config;

import com.valdanix.sds.mongo.dao.impl.MongoFactorDataReadRepository;
import com.valdanix.sds.mongo.dao.impl.MongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.dao.impl.MongoFactorDataStatisticsReadRepository;
import com.valdanix.sds.mongo.dao.impl.MonthMongoFactorDataReadRepository;
import com.valdanix.sds.mongo.dao.impl.MonthMongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.dao.impl.MonthMongoFactorDataStatisticsReadRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * mongodb配置，仅当存储或读取数据库配置为mongodb时生效
 **/
@Configuration
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('mongodb')"
        + " or '${sds.read.storage.cold.database}'.equals('mongodb')"
        + " or '${sds.read.storage.hot.database}'.equals('mongodb')")
@EnableConfigurationProperties({SdsMongoProperties.class})
public class MongoDaoConfig {
    private static final Logger logger = LoggerFactory.getLogger(MongoDaoConfig.class);

    // One MongoTemplate serves every repository below; the save repositories read the upsert
    // setting through SdsMongoConfig.
    @Autowired
    private MongoTemplate mongoTemplate;

    // Bound from the sds.save.history prefix through the EnableConfigurationProperties on this
    // class.
    @Autowired
    private SdsMongoProperties sdsMongoProperties;

    // Built only when saving goes to mongodb and months are not split. The string comparison is
    // case-sensitive, so a value such as MongoDB fails both here and in the class condition.
    @Bean
    @ConditionalOnExpression(
            "'${sds.save.storage.database}'.equals('mongodb')" +
                    " and !${sds.split.month}"
    )
    public MongoFactorDataSaveRepository mongoFactorDataSaveRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MongoFactorDataSaveRepository.class);
        return new MongoFactorDataSaveRepository(mongoTemplate);
    }

    // Uses the same save check as the bean above with the opposite split flag, so exactly one save
    // repository exists when saving uses mongodb. sds.split.month must resolve to a literal true
    // or false, because it is placed unquoted into the expression.
    @Bean
    @ConditionalOnExpression(
            "'${sds.save.storage.database}'.equals('mongodb')" +
                    " and ${sds.split.month}"
    )
    public MonthMongoFactorDataSaveRepository monthMongoFactorDataSaveRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MonthMongoFactorDataSaveRepository.class);
        return new MonthMongoFactorDataSaveRepository(mongoTemplate);
    }

    // Read repositories test only the split flag, so one of them is created whenever this class is
    // active, even when mongodb is used only for saving.
    @Bean
    @ConditionalOnExpression(
            "!${sds.split.month}"
    )
    public MongoFactorDataReadRepository mongoFactorDataReadRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MongoFactorDataReadRepository.class);
        return new MongoFactorDataReadRepository(mongoTemplate);
    }

    @Bean
    @ConditionalOnExpression(
            "${sds.split.month}"
    )
    public MonthMongoFactorDataReadRepository monthMongoFactorDataReadRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MonthMongoFactorDataReadRepository.class);
        return new MonthMongoFactorDataReadRepository(mongoTemplate);
    }

    // Example: save=mongodb, hot=mysql, cold=mysql, split.month=false gives the save and read
    // repositories but no statistics repository, because neither read store is mongodb.
    @Bean
    @ConditionalOnExpression(
            "('${sds.read.storage.cold.database}'.equals('mongodb') or "
                    + "'${sds.read.storage.hot.database}'.equals('mongodb')) "
                    + "and !${sds.split.month}"
    )
    public MongoFactorDataStatisticsReadRepository mongoFactorDataStatisticsReadRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MongoFactorDataStatisticsReadRepository.class);
        return new MongoFactorDataStatisticsReadRepository(mongoTemplate);
    }

    // Month counterpart of the statistics bean above; it needs the same read-store check with
    // split.month=true.
    @Bean
    @ConditionalOnExpression(
            "('${sds.read.storage.cold.database}'.equals('mongodb') or "
                    + "'${sds.read.storage.hot.database}'.equals('mongodb')) "
                    + "and ${sds.split.month}"
    )
    public MonthMongoFactorDataStatisticsReadRepository monthMongoFactorDataStatisticsReadRepository() {
        logger.info(">>>>> sds mongodb: bean for {}", MonthMongoFactorDataStatisticsReadRepository.class);
        return new MonthMongoFactorDataStatisticsReadRepository(mongoTemplate);
    }


}
