/*
 * Runs the inherited read and maintenance tests on the plain collection, and adds checks of the
 * rules behind them. These cover the messages of failed Results for bad time ranges and bad
 * paging, and the request log line. They also cover which read service the proxy picks for a given
 * storage setting and span.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.lib.storage.DatabaseEnum;
import com.valdanix.lib.storage.StorageProperties;
import com.valdanix.sds.config.ReadStorageProperties;
import com.valdanix.sds.service.impl.DeviceFactorDataReadProxyImpl;
import com.valdanix.sds.service.impl.MongoDeviceFactorDataReadService;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The read and maintenance jobs of MongoReadJobsTestBase on the plain collection, and the rules
 * they rest on: time range and paging checks, and the hot/cold choice of the read proxy.
 */
@ExtendWith(OutputCaptureExtension.class)
class MongoReadJobsTest extends MongoReadJobsTestBase {

    @Autowired
    private DeviceFactorDataReadProxyImpl proxy;
    @Autowired
    private MongoDeviceFactorDataReadService mongoService;
    @Autowired
    private ReadStorageProperties readStorageProperties;

    @Test
    void timeRangesAreCheckedAndCallsLogged(CapturedOutput output) {
        // Each of these three calls puts the start, t(5), after the end, t(4).
        String reversed = "必须小于等于结束时间";
        assertThat(failed("maxOfRaw?deviceId=" + dev1 + "&factorCode=hmf2&startDatetime=" + t(5) + "&endDatetime=" + t(4), null))
                .contains(reversed);
        assertThat(failed("getHistoryDataRawPage?deviceId=" + dev1 + "&factorCodes=hmf2&startDatetime=" + t(5)
                + "&endDatetime=" + t(4) + "&pageIndex=1&pageSize=2", null)).contains(reversed);
        assertThat(failed("queryMultiDeviceData?deviceIds=" + dev1 + "&factorCodes=hmf1&startTime=" + t(5)
                + "&endTime=" + t(4) + "&pageIndex=1&pageSize=2", null)).contains(reversed);
        // countOfRawDevice also refuses a start equal to the end, with its own message.
        assertThat(failed("countOfRawDevice?deviceId=" + dev1 + "&startDatetime=" + t(3) + "&endDatetime=" + t(3), null))
                .contains("结束时间必须大于开始时间");
        // An end one millisecond past the last of yesterday is already today, so sumOfRaw refuses
        // the span as not within one day.
        assertThat(failed("sumOfRaw?deviceId=" + dev1 + "&factorCode=hmf2&startDatetime=" + day + "&endDatetime=" + (end + 1), null))
                .contains("同一天");

        // A valid span passes and its call is logged with the route and both times.
        ok("countOfRawDevice?deviceId=" + dev1 + "&startDatetime=" + day + "&endDatetime=" + end);
        assertThat(output.getOut()).contains("uri:/sds/deviceFactorData/countOfRawDevice")
                .contains("startTime:" + day + " endTime:" + end);
    }

    @Test
    void pagesAreChecked() {
        // A size of 0 and of 1001 are refused, as is a page request with no page index. Page 4 of
        // size 2 lies past the six hmf2 readings and is an empty page, not a failure.
        assertThat(failed("findHistoryData" + range(dev1, "hmf2", "asc", 1, 0), null)).contains("每页容量须大于等于 1");
        assertThat(failed("getHistoryData" + range(dev1, "hmf2", "asc", 1, 1001), null)).contains("每页容量最多 1000");
        assertThat(failed("getPageRealTimeDataBatch", Map.of("pageSize", 10))).contains("页码不可为空");
        assertThat(ok("findHistoryData" + range(dev1, "hmf2", "asc", 4, 2)).path("items")).isEmpty();
    }

    @Test
    void readProxyChoosesHotOrColdStorageByTheQueriedSpan() {
        long now = System.currentTimeMillis();
        // The configured storage sends a span back to the epoch to the Mongo service.
        assertThat(proxy.choose(readStorageProperties.getStorage(), 0L, now)).isSameAs(mongoService);

        StorageProperties storage = new StorageProperties();
        storage.getHot().setDatabase(DatabaseEnum.tsdb);
        storage.getHot().setRetention(Duration.ofDays(7));
        storage.getCold().setDatabase(DatabaseEnum.mongodb);
        // With a seven-day hot tsdb store and a Mongo cold one, a 30-day span reaches past the hot
        // retention and goes to Mongo, while a one-day span yields null. With no cold database
        // even the span back to 0 yields null.
        assertThat(proxy.choose(storage, now - Duration.ofDays(30).toMillis(), now)).isSameAs(mongoService);
        assertThat(proxy.choose(storage, now - Duration.ofDays(1).toMillis(), now)).isNull();
        storage.getCold().setDatabase(null);
        assertThat(proxy.choose(storage, 0L, now)).isNull();
    }
}
