package com.valdanix.sds.deploy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The three "com.valdanix" roots widen component, repository and entity scanning beyond this class's
 * own package; keep all three aligned.
 */
@EnableEurekaClient
@EnableScheduling
@SpringBootApplication(scanBasePackages = { "com.valdanix" })
@EnableJpaRepositories("com.valdanix")
@EntityScan("com.valdanix")
public class SdsApplication {

    public static void main(final String[] args) {
        SpringApplication.run(SdsApplication.class, args);
    }
}
