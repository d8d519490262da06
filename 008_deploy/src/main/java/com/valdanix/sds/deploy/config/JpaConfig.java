package com.valdanix.sds.deploy.config;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.domain.EntityScanPackages;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionManager;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

/**
 * The entity manager factory and transaction manager of the repositories that SdsApplication
 * enables. The MyCat factory of RepositoryMyCat makes Spring Boot leave out its own, so they are
 * declared here, on the same MySQL data source, over the packages of @EntityScan. Their
 * transaction manager is the one @Transactional uses where it names none.
 */
@Configuration
public class JpaConfig implements TransactionManagementConfigurer {

    @Autowired
    private BeanFactory beanFactory;

    @Override
    public TransactionManager annotationDrivenTransactionManager() {
        return beanFactory.getBean("transactionManager", TransactionManager.class);
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder,
            @Qualifier("myCatDataSource") DataSource dataSource, JpaProperties jpaProperties, BeanFactory beanFactory) {
        return builder.dataSource(dataSource)
                .properties(jpaProperties.getProperties())
                .packages(EntityScanPackages.get(beanFactory).getPackageNames().toArray(new String[0]))
                .persistenceUnit("default")
                .build();
    }

    @Bean
    public PlatformTransactionManager transactionManager(@Qualifier("entityManagerFactory") EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
