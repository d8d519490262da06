/*
 * Checks the UI facade against a live SDS started by SdsProcesses. Each assertSame call sends the
 * same route to the UI on its random port and to SDS on port 8080, and requires identical bodies.
 * The one test registers a factor through the facade and stores a reading through the Feign
 * client. It waits until SDS shows the reading, then compares the read routes over a window around
 * it. Last, it corrects the value through the facade and compares the history again. DEVICE embeds
 * the start time, so each run writes to a device of its own.
 */
package com.valdanix.sds.ui;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * The UI program against a running SDS: each facade route group answers what SDS answers for the
 * same request, and the SDS client's addData stores readings.
 */
@SpringBootTest(classes = SdsUiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SdsUiFacadeTest {

    private static final String SDS = "http://127.0.0.1:8080";
    private static final String DEVICE = "UITST" + System.currentTimeMillis();

    private final RestTemplate sds = new RestTemplate();

    @Autowired
    private TestRestTemplate ui;

    @Autowired
    private ISdsFeignClient client;

    @BeforeAll
    static void startSds() throws Exception {
        SdsProcesses.start();
    }

    @AfterAll
    static void stopSds() {
        SdsProcesses.stop();
    }

    @Test
    void facadeAnswersAsSdsAndClientAddsData() throws Exception {
        Map<?, ?> added = ui.postForObject("/sds/deviceFactor/add",
                Map.of("deviceType", "UITST", "factorCode", "uit1", "name", "ui factor", "factorType", 1), Map.class);
        // Code 1 passes as well as 0, so the outcome of the add does not decide the test. The
        // factor is uit1 of type UITST on every run.
        assertThat(added.get("code")).isIn(0, 1);
        assertSame("/sds/deviceFactor/getByDeviceType?deviceType=UITST");

        // The reading is one minute in the past, and the ranges below run from time - 1000 to time
        // + 1000. For example, a reading at 1,000,000 is queried over 999,000 to 1,001,000.
        long time = System.currentTimeMillis() - 60_000;
        DeviceFactorData reading = new DeviceFactorData(DEVICE, "uit1", "21.5", time);
        reading.setDeviceType("UITST");
        DeviceFactorsData data = new DeviceFactorsData();
        data.setDeviceCode(DEVICE);
        data.getDeviceFactorDataList().add(reading);
        Result<?> result = client.addData(data);
        assertThat(result.getCode()).isEqualTo(0);

        String realTime = "/sds/deviceFactorData/getRealTimeData?deviceId=" + DEVICE;
        // SDS is polled directly every 500 ms for up to 30 s until its real-time answer contains
        // 21.5. If the reading never appears, the assertion after the loop fails.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!sds.getForObject(SDS + realTime, String.class).contains("21.5") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertThat(sds.getForObject(SDS + realTime, String.class)).contains("21.5");

        String range = "&startDatetime=" + (time - 1000) + "&endDatetime=" + (time + 1000);
        assertSame(realTime);
        assertSame("/sds/deviceFactorData/getHistoryData?deviceId=" + DEVICE + range + "&factorCodes=uit1&pageIndex=1&pageSize=10");
        assertSame("/sds/deviceFactorData/avgOfRaw?deviceId=" + DEVICE + "&factorCode=uit1" + range);
        assertSame("/sds/deviceFactorData/getStatisticsDeviceFactorData?deviceId=" + DEVICE
                + "&statisticsDimension=30&factorCodeArray=uit1&beginTime=" + (time - 1000) + "&endTime=" + (time + 1000));

        // This is a POST with query parameters and no body. Comparing the history again afterward
        // requires the facade and SDS to agree on the corrected value too.
        Map<?, ?> corrected = ui.postForObject("/sds/deviceFactorData/updateCorrectValue?deviceId=" + DEVICE
                + "&deviceType=UITST&factorCode=uit1&time=" + time + "&correctValue=20.0", null, Map.class);
        assertThat(corrected.get("code")).isEqualTo(0);
        assertSame("/sds/deviceFactorData/getHistoryData?deviceId=" + DEVICE + range + "&factorCodes=uit1&pageIndex=1&pageSize=10");
    }

    private void assertSame(String route) {
        // The bodies are compared as raw strings, so any difference in field order or formatting
        // also fails.
        assertThat(ui.getForObject(route, String.class)).isEqualTo(sds.getForObject(SDS + route, String.class));
    }
}
