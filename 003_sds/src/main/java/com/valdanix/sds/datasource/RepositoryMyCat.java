/*
 * Sets up a separate JPA stack for the MyCat data source. It has a DataSource bound from
 * mycat.datasource.*, an entity manager factory over the sharding model packages, and a
 * transaction manager. Repositories in the listed packages are tied to the factory and manager by
 * bean name. Every bean is @Primary, so unqualified injection of these types gets this stack.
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
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
		entityManagerFactoryRef = "entityManagerFactoryMyCat",
		transactionManagerRef = "myCatTransactionManager",
		basePackages = {"com.valdanix.util.jpa", "com.valdanix.sds.dao.sharding"},
		repositoryFactoryBeanClass = BaseRepositoryFactoryBean.class
)
@EnableConfigurationProperties(JpaProperties.class)
public class RepositoryMyCat {
	
	@Autowired
	private JpaProperties jpaProperties;
	
	@Bean(name = "myCatDataSource")
	@Qualifier(value = "myCatDataSource")
	@Primary
	@ConfigurationProperties(prefix = "mycat.datasource")
	public DataSource myCatDataSource() {
		// The builder returns a bare DataSource; URL, credentials and the like are filled in
		// afterwards by binding mycat.datasource.* through @ConfigurationProperties.
		return DataSourceBuilder.create().build();
	}
	
	@Bean(name = "myCatEntityManager")
	@Primary
	public EntityManager entityManager(EntityManagerFactoryBuilder builder) {
		// Because the class is a @Configuration, this direct call returns the shared factory bean,
		// and a new EntityManager is created from it.
		return entityManagerFactoryMyCat(builder).getObject().createEntityManager();
	}
	
	@Bean(name = "entityManagerFactoryMyCat")
	@Primary
	public LocalContainerEntityManagerFactoryBean entityManagerFactoryMyCat(EntityManagerFactoryBuilder builder) {
		// myCatDataSource() is called twice, but for the same reason both calls resolve to the one
		// container-managed DataSource.
		return builder
				.dataSource(myCatDataSource())
				.properties(getVendorProperties(myCatDataSource()))
				.packages(new String[] { "com.valdanix.util.jpa", "com.valdanix.sds.model.sharding" })
				// 设置持久化单元的名称
				.persistenceUnit("myCatPersistenceUnit")
				.build();
	}
	
	private Map<String, String> getVendorProperties(DataSource dataSource) {
        // Hibernate settings come from spring.jpa.properties.* through JpaProperties.
        return jpaProperties.getProperties();
      }
	
	/**
	 * 注册事务管理器
	 * @param builder EntityManagerFactoryBuilder
	 */
	@Bean(name = "myCatTransactionManager")
	@Primary
	PlatformTransactionManager transactionManagerMyCat(EntityManagerFactoryBuilder builder) {
		// The transaction manager wraps that same factory, so its transactions cover the
		// repositories bound to myCatTransactionManager above.
		return new JpaTransactionManager(entityManagerFactoryMyCat(builder).getObject());
	}

}
