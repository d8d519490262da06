/*
 * Sets up Spring beans for a separate JPA stack on the MyCat data source: a DataSource, an entity
 * manager factory for the sharding model package, an EntityManager and a transaction manager.
 * Spring Data repositories under the two listed packages are bound to these beans by name through
 * @EnableJpaRepositories. They are built by BaseRepositoryFactoryBean. Each bean here is @Primary,
 * so it wins wherever a bean of its type is injected without a qualifier.
 */
package com.valdanix.sds.datasource;

import com.valdanix.util.jpa.factory.BaseRepositoryFactoryBean;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 为Mycat初始
 *
 */
@EnableTransactionManagement
@EnableJpaRepositories(
        // 配置实体管理器工厂
        entityManagerFactoryRef = "entityManagerFactoryMyCat",
        // 配置事务管理器
        transactionManagerRef = "myCatTransactionManager",
        // 指定查询包名，以使用多个数据源
        basePackages = {"com.valdanix.util.jpa", "com.valdanix.sds.dao.sharding"},
        repositoryFactoryBeanClass = BaseRepositoryFactoryBean.class)
public class AbsRepositoryMyCat {
    // Shared JPA settings that getVendorProperties hands to this persistence unit.
    @Autowired
    private JpaProperties jpaProperties;

    // Starts as an empty DataSource; @ConfigurationProperties binds URL, credentials and pool
    // settings from mycat.datasource.* onto it after creation.
    @Bean(name = "myCatDataSource")
    @Qualifier("myCatDataSource")
    @Primary
    @ConfigurationProperties(prefix = "mycat.datasource")
    public DataSource myCatDataSource() {
        return DataSourceBuilder.create().build();
    }

    // Opens an EntityManager straight from the native factory returned by getObject(), which
    // exists only once the factory bean has been built.
    @Bean(name = "myCatEntityManager")
    @Primary
    public EntityManager entityManager(EntityManagerFactoryBuilder builder) {
        return entityManagerFactoryMyCat(builder).getObject().createEntityManager();
    }

    // Combines the MyCat data source, the shared vendor properties and the entity package under
    // the persistence unit name myCatPersistenceUnit, which keeps it apart from other units.
    @Bean(name = "entityManagerFactoryMyCat")
    @Primary
    public LocalContainerEntityManagerFactoryBean entityManagerFactoryMyCat(EntityManagerFactoryBuilder builder) {
        // Only entities under com.valdanix.sds.model.sharding are mapped here, although repositories
        // are also scanned in com.valdanix.util.jpa.
        return builder
                .dataSource(myCatDataSource())
                .properties(getVendorProperties(myCatDataSource()))
                .packages("com.valdanix.sds.model.sharding") //设置实体类所在位置
                .persistenceUnit("myCatPersistenceUnit")
                .build();
    }
    private Map<String, String> getVendorProperties(DataSource dataSource) {
        // Hibernate settings come from spring.jpa.properties.* through JpaProperties.
        return jpaProperties.getProperties();
    }
    // The transaction manager named in @EnableJpaRepositories, wrapping this unit's factory so
    // repository transactions run against MyCat.
    @Bean(name = "myCatTransactionManager")
    @Primary
    PlatformTransactionManager transactionManagerMyCat(
            EntityManagerFactoryBuilder builder) {
        return new JpaTransactionManager(entityManagerFactoryMyCat(builder)
                .getObject());
    }
}
