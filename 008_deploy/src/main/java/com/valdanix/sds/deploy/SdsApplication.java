/*
 * Starts a Spring Boot service that registers with Eureka, runs scheduled tasks, and builds JPA
 * and Mongo repositories and entities from one shared package root. JPA scanning skips the
 * sharding package and any Mongo repository interface, so no interface gets built by both
 * repository factories; Mongo repositories use SimpleBaseMongoRepository as their base.
 */
package com.valdanix.sds.deploy;

import com.valdanix.util.mongo.SimpleBaseMongoRepository;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The "com.valdanix" roots widen component, repository and entity scanning beyond this class's
 * own package; keep them aligned. The sharding repositories are RepositoryMyCat's.
 */
@EnableEurekaClient
@EnableScheduling
@SpringBootApplication(scanBasePackages = { "com.valdanix" })
@EnableJpaRepositories(basePackages = "com.valdanix", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.valdanix\\.sds\\.dao\\.sharding\\..*"),
        @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = MongoRepository.class) })
@EnableMongoRepositories(basePackages = "com.valdanix", repositoryBaseClass = SimpleBaseMongoRepository.class)
@EntityScan("com.valdanix")
public class SdsApplication {

    // Process entry point; all configuration comes from the annotations on this class.
    public static void main(final String[] args) {
        // Passing args lets Spring Boot read command-line options such as --key=value as
        // properties.
        SpringApplication.run(SdsApplication.class, args);
    }
}
