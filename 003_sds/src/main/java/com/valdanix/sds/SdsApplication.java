/*
 * Starts the service as a Spring Boot application registered as a Eureka client, with scheduled
 * tasks enabled.
 */
package com.valdanix.sds;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableEurekaClient
@VortexApplication
@EnableScheduling
public class SdsApplication {

	public static void main(String[] args) {
		// Passes the command-line arguments on to Spring Boot, where "--name=value" options
		// override configured properties.
		SpringApplication.run(SdsApplication.class,args);
	}

}
