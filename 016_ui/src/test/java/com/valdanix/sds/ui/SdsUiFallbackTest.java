package com.valdanix.sds.ui;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorsData;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * SDS not reachable: the facade answers with its fallback (null, an empty body) and the client
 * with the fallback factory's failed Result.
 */
@SpringBootTest(classes = SdsUiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.cloud.discovery.client.simple.instances.sds[0].uri=http://127.0.0.1:1")
class SdsUiFallbackTest {

    @Autowired
    private TestRestTemplate ui;

    @Autowired
    private ISdsFeignClient client;

    @Test
    void fallbacksAnswerWhenSdsIsDown() {
        ResponseEntity<String> answer = ui.getForEntity("/sds/deviceFactor/getByDeviceType?deviceType=UIT", String.class);
        // The facade still answers 200 and does not pass on an error status.
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(answer.getBody()).isNull();

        // An empty DeviceFactorsData is enough because the request never reaches SDS. Only a
        // non-zero code is required, not a particular one.
        Result<?> result = client.addData(new DeviceFactorsData());
        assertThat(result.getCode()).isNotEqualTo(0);
    }
}
