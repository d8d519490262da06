package com.valdanix.sds.ui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * The UI facade and SDS client program. Scanning stays in com.valdanix.sds.ui, so no SDS bean of
 * the SDS jar starts here; the Feign clients of this package and ui.service reach SDS by the
 * service name sds.
 */
@SpringBootApplication(scanBasePackages = "com.valdanix.sds.ui")
@EnableFeignClients
public class SdsUiApplication {

    public static void main(final String[] args) {
        SpringApplication.run(SdsUiApplication.class, args);
    }
}
