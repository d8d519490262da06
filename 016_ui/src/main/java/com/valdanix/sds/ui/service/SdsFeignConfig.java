/*
 * Turns on Zuul proxying and Hystrix circuit breaking, and scans this package for Feign clients,
 * which creates the ISdsFeignClient proxy.
 */
package com.valdanix.sds.ui.service;

import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableZuulProxy
@EnableHystrix
@EnableFeignClients(basePackages = {"com.valdanix.sds.ui.service"})
public class SdsFeignConfig {
}
