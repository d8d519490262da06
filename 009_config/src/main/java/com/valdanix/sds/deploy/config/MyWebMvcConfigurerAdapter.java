package com.valdanix.sds.deploy.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

/**
 * Extending WebMvcConfigurationSupport disables Spring Boot's MVC auto-configuration.
 */
@Configuration
public class MyWebMvcConfigurerAdapter extends WebMvcConfigurationSupport{


    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // Response format is never chosen from the request's Accept header: it is JSON.
        configurer.ignoreAcceptHeader(true).defaultContentType(MediaType.APPLICATION_JSON);
    }
}
