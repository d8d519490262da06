// Replacement of the maker's shared library annotation com.valdanix.common.VortexApplication, written from its callers in SDS.
package com.valdanix.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;

/**
 * Marks a Spring Boot application whose component and entity scanning covers every
 * "com.valdanix" package, so that the shared library's beans and entities are found as well.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SpringBootApplication(scanBasePackages = "com.valdanix")
@EntityScan("com.valdanix")
public @interface VortexApplication {
}
