/*
 * Boots SDS through SdsTestBase and checks that an HTTP device-factor query answers with code 0.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class SdsStartTest extends SdsTestBase {

    @Test
    void startsAndAnswersHttp() {
        String body = rest.getForObject("/sds/deviceFactor/getByDeviceType?deviceType=none", String.class);
        assertThat(body).contains("\"code\":0");
    }
}
