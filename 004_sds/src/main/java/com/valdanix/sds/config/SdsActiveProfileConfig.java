package com.valdanix.sds.config;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The deployment flavour, read from the active Spring profiles.
 */
@Configuration
public class SdsActiveProfileConfig {

    private static final String ALI = "ali";

    @Autowired
    private Environment environment;

    /**
     * True when the profile "ali" is active (spring.profiles.active).
     */
    public boolean isAli() {
        return Arrays.asList(environment.getActiveProfiles()).contains(ALI);
    }
}
