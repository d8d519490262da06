package com.valdanix.sds.deploy;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInLauncher;

/**
 * SDS started as a whole on the stand-ins (started once in this JVM), MariaDB and Redis.
 */
@SpringBootTest(classes = SdsApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class SdsTestBase {

    static {
        try {
            StandInLauncher.startAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;
}
