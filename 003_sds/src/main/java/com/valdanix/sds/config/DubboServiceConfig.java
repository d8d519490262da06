package com.valdanix.sds.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * 加载 Dubbo 服务提供者配置
 */

@ImportResource(value = {"classpath:dubbo-provider.xml"})
@Configuration
public class DubboServiceConfig {

}
