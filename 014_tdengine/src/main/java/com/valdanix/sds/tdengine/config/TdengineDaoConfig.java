/*
 * Wires the TDengine MyBatis stack when any save or read storage property is set to tdengine: a
 * pooled data source bound from tdengine.datasource, a SqlSessionFactory loading the DAO XML
 * mappers over it, a template over that factory, and repositories built on the scanned mapper.
 * Creation follows the dependencies: the bound properties and Hikari config come first, then the
 * pool, then the factory, template and mappers. Read repositories exist only when the hot or cold
 * read store is tdengine, and the save repository only when the save store is. The save repository
 * also receives the save properties and the shared TableCache.
 */
package com.valdanix.sds.tdengine.config;

import com.valdanix.sds.tdengine.cache.TableCache;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataMapper;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataReadRepository;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataSaveRepository;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataStatisticsReadRepository;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 使用tdengine保存、读取数据配置
 *
 */
@ConditionalOnExpression("'${sds.save.storage.database}'.equals('tdengine') " +
        "or '${sds.read.storage.cold.database}'.equals('tdengine') " +
        "or '${sds.read.storage.hot.database}'.equals('tdengine')")
@Configuration
@EnableConfigurationProperties({TdengineSaveProperties.class})
@MapperScan(basePackages = "com.valdanix.sds.tdengine",
        sqlSessionFactoryRef = TdengineDaoConfig.BEAN_NAME_SQL_SESSION_FACTORY,
        sqlSessionTemplateRef = TdengineDaoConfig.BEAN_NAME_SQL_SESSION_TEMPLATE)
public class TdengineDaoConfig {
    private final static Logger logger = LoggerFactory.getLogger(TdengineDaoConfig.class);

    // Keys under this prefix bind url, username, password and driver class onto
    // DataSourceProperties, and keys under its hikari child bind pool settings onto HikariConfig.
    private static final String DATA_SOURCE_PROPERTIES_PREFIX = "tdengine.datasource";
    private static final String BEAN_NAME_DATA_SOURCE_PROPERTIES = "tdengineDataSourceProperties";
    private static final String BEAN_NAME_HIKARI_CONFIG = "tdengineHikariConfig";
    public static final String BEAN_NAME_DATA_SOURCE = "tdengineDataSource";

    private static final String MAPPER_LOCATION = "classpath:com/valdanix/sds/tdengine/dao/*.xml";
    // MapperScan binds every mapper under com.valdanix.sds.tdengine to these two beans by name. This
    // keeps them off any other SqlSessionFactory in the context.
    public static final String BEAN_NAME_SQL_SESSION_FACTORY = "tdengineSqlSessionFactory";
    public static final String BEAN_NAME_SQL_SESSION_TEMPLATE = "tdengineSqlSessionTemplate";


    // Built on the scanned mapper alone, with neither the table cache nor the save properties.
    @Bean
    @ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tdengine') " +
            "or '${sds.read.storage.hot.database}'.equals('tdengine')")
    public TdengineFactorDataReadRepository tdengineFactorDataReadRepository(TdengineFactorDataMapper mapper) {
        logger.info(">>>>> sds tdengine: bean for {}", TdengineFactorDataReadRepository.class);
        return new TdengineFactorDataReadRepository(mapper);
    }

    @Bean
    @ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tdengine') " +
            "or '${sds.read.storage.hot.database}'.equals('tdengine')")
    public TdengineFactorDataStatisticsReadRepository tdengineFactorDataStatisticsReadRepository(TdengineFactorDataMapper mapper) {
        logger.info(">>>>> sds tdengine: bean for {}", TdengineFactorDataStatisticsReadRepository.class);
        return new TdengineFactorDataStatisticsReadRepository(mapper);
    }

    // The save repository is the only bean here that is given TableCache and the save properties.
    @Bean
    @ConditionalOnExpression("'${sds.save.storage.database}'.equals('tdengine')")
    public TdengineFactorDataSaveRepository tdengineFactorDataSaveRepository(TdengineFactorDataMapper mapper,
                                                                             TdengineSaveProperties saveProperties,
                                                                             TableCache tableCache) {
        logger.info(">>>>> sds tdengine: bean for {}", TdengineFactorDataSaveRepository.class);
        return new TdengineFactorDataSaveRepository(mapper, saveProperties, tableCache);
    }

    // Wraps whichever SqlSessionFactory Spring injects for this parameter; the mapper scan reaches
    // the database through this template.
    @Bean(BEAN_NAME_SQL_SESSION_TEMPLATE)
    public SqlSessionTemplate tdengineSqlSessionTemplate(@Autowired SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

    // Builds the factory from the named pool and every XML file that matches MAPPER_LOCATION;
    // getObject builds it at once, so a resource or mapper parse failure fails this bean's
    // creation.
    @Bean(BEAN_NAME_SQL_SESSION_FACTORY)
    public SqlSessionFactory tdengineSqlSessionFactory(@Qualifier(BEAN_NAME_DATA_SOURCE) HikariDataSource dataSource) throws Exception {
        SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(dataSource);
        sqlSessionFactoryBean.setMapperLocations(
                new PathMatchingResourcePatternResolver()
                        .getResources(MAPPER_LOCATION));
        return sqlSessionFactoryBean.getObject();
    }


    // If the context already has a bean with this name, this bean is not created. Then
    // tdengineSqlSessionFactory, which asks for it by this name, uses that bean.
    @Bean(BEAN_NAME_DATA_SOURCE)
    @ConditionalOnMissingBean(name = BEAN_NAME_DATA_SOURCE)
    public HikariDataSource tdengineDataSource(@Qualifier(BEAN_NAME_DATA_SOURCE_PROPERTIES) DataSourceProperties dataSourceProperties,
                                               @Qualifier(BEAN_NAME_HIKARI_CONFIG) HikariConfig hikariConfig) {
        // Connection settings are copied from DataSourceProperties onto the HikariConfig,
        // replacing any jdbcUrl, username, password or driver set under the hikari prefix.
        hikariConfig.setJdbcUrl(dataSourceProperties.getUrl());
        hikariConfig.setUsername(dataSourceProperties.getUsername());
        hikariConfig.setPassword(dataSourceProperties.getPassword());
        hikariConfig.setDriverClassName(dataSourceProperties.getDriverClassName());

        // Driver properties are chosen from the URL just copied, so this step must come after that
        // copy and before the pool is constructed from the config.
        Properties tdengineProperties = getTdengineProperties(hikariConfig.getJdbcUrl());
        hikariConfig.getDataSourceProperties().putAll(tdengineProperties);

        HikariDataSource dataSource=new HikariDataSource(hikariConfig);

        // Logs the effective pool limits, which come from the hikari-prefixed properties or from
        // Hikari defaults.
        logger.info("tdengineDataSource - HikariCP poolSize:{} minIdle:{} timeout:{}",
                dataSource.getMaximumPoolSize(),
                dataSource.getMinimumIdle(),
                dataSource.getConnectionTimeout());

        return dataSource;
    }

    // This bean is kept apart from any default DataSourceProperties bean; the qualifier on
    // tdengineDataSource selects this one.
    @Bean(BEAN_NAME_DATA_SOURCE_PROPERTIES)
    @ConfigurationProperties(DATA_SOURCE_PROPERTIES_PREFIX)
    public DataSourceProperties tdengineDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean(BEAN_NAME_HIKARI_CONFIG)
    @ConfigurationProperties(DATA_SOURCE_PROPERTIES_PREFIX + ".hikari")
    public HikariConfig tdengineHikariConfig() {
        return new HikariConfig();
    }

    private Properties getTdengineProperties(String jdbcUrl) {
        Properties connProps = new Properties();

        if (isRestful(jdbcUrl)) {
            // restful连接：批量拉取数据
            connProps.setProperty("batchfetch", "true");
        } else {
            // 设置字符编码相关
            connProps.setProperty("charset", "UTF-8");
            connProps.setProperty("locale", "en_US.UTF-8");

            // 指定通过jdbc-c方式连接TDengine的时区
            connProps.setProperty("timezone", "UTC-8");
        }

        return connProps;
    }

    // The prefix check is case-sensitive and runs on the untrimmed URL, so leading spaces or a
    // lower-case scheme select the native branch; a null URL throws NullPointerException at trim.
    private boolean isRestful(String url) {
        return url.trim().length() > 0
                && url.startsWith("jdbc:TAOS-RS://");
    }
}
