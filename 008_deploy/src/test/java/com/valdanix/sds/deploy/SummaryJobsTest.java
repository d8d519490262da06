/*
 * Tests hour and day summaries end to end and the /sds/summary read endpoints. The first test
 * defines factors, sets statistics switches per device and factor, and posts readings around
 * yesterday's last two hours and midnight. It then polls the summary reads until the background
 * jobs have produced hour and day summaries. The other tests seed hour summaries straight through
 * SummaryRepository and check latest, first and history reads, marker paging, page-number paging
 * and failed results. Small helpers turn the JSON maps into lists of values, datetimes or
 * factorCode@datetime strings for comparison.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.dao.SummaryRepository;
import com.valdanix.sds.dto.FactorSummaryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hour/day summaries: readings in over HTTP (through Kafka into Mongo), the statistics switches in
 * MySQL, the Redis delay queues and the summaries in Mongo; then the /sds/summary reads.
 */
class SummaryJobsTest extends SdsTestBase {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    /** The device type is the first five characters of a device id. */
    private static final String TYPE = "hPSUM";

    /** Unique per run: MySQL and Redis keep earlier runs' rows. */
    private final String run = String.valueOf(System.currentTimeMillis());

    @Autowired
    private SummaryRepository summaries;

    /**
     * post takes a full path; get prefixes /sds/summary/.
     */
    private Map<?, ?> post(String path, Object body) {
        return rest.postForObject(path, body, Map.class);
    }

    private Map<?, ?> get(String path) {
        return rest.getForObject("/sds/summary/" + path, Map.class);
    }

    private static void assertOk(Map<?, ?> result) {
        // Uses the whole result as the description, so a failure shows its msg.
        assertThat(result.get("code")).as(String.valueOf(result)).isEqualTo(0);
    }

    /**
     * Calls the probe once, then once a second until it returns non-null or the deadline passes.
     * On timeout it returns null, and callers assert not-null.
     */
    private static <T> T await(Supplier<T> probe, long seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        T value = probe.get();
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            value = probe.get();
        }
        return value;
    }

    /** sum, max, min, first, last, count of one summary as returned over HTTP. */
    private static List<Object> stats(Object summary) {
        Map<?, ?> m = (Map<?, ?>) summary;
        // The order matches the expected lists below. count arrives from JSON as an Integer, hence
        // 3 rather than 3L.
        return List.of(m.get("sum"), m.get("max"), m.get("min"), m.get("first"), m.get("last"), m.get("count"));
    }

    @Test
    void readingsOfTwoHoursGiveHourAndDaySummariesOfSwitchedOnFactorsOnly() throws Exception {
        String device = TYPE + run;
        // The result is not checked because a rerun finds the factor already defined.
        for (String code : List.of("hpa", "hpb", "hpc", "hpd")) {
            // already there after the first run ("设备因子已存在")
            post("/sds/deviceFactor/add", Map.of("deviceType", TYPE, "factorCode", code, "name", code, "factorType", 1));
        }
        // hpa is saved without enableStatistics, yet it gets summaries below, so a missing flag
        // counts as on here. hpb is on, hpc is off and hpd has no switch.
        assertOk(post("/sds/deviceFactor/statistics/save", Map.of("deviceId", device, "factorCode", "hpa")));
        assertOk(post("/sds/deviceFactor/statistics/save", Map.of("deviceId", device, "factorCode", "hpb", "enableStatistics", true)));
        assertOk(post("/sds/deviceFactor/statistics/save", Map.of("deviceId", device, "factorCode", "hpc", "enableStatistics", false)));

        // yesterday's last two hours: their units are due 10 s after queueing (60 s once an hour
        // ended a day ago), and the day unit 20 s after the hour summaries (the day is over); hpd
        // has no switch at all
        long today = TimeIntervalType.DAY.getStartTime(System.currentTimeMillis());
        long h22 = today - 2 * HOUR;
        long h23 = today - HOUR;
        // Times are 22:00, 22:30, 22:59:59.999, 23:00, 23:30 and midnight.
        long[] times = {h22, h22 + HOUR / 2, h23 - 1, h23, h23 + HOUR / 2, today};
        // The 22 o'clock hour gets 1, 3 and 2 (sum 6, max 3, min 1, first 1, last 2, count 3). The
        // 23 o'clock hour gets 5 and 4, and midnight gets 100. hpb's values are ten times these.
        double[] values = {1, 3, 2, 5, 4, 100};
        List<Map<String, Object>> readings = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            for (String code : List.of("hpa", "hpb", "hpc", "hpd")) {
                readings.add(Map.of("deviceId", device, "time", times[i], "code", code,
                        "value", code.equals("hpb") ? values[i] * 10 : values[i]));
            }
        }
        assertOk(post("/sds/data/acs/receive", readings));

        // The range runs from 22:00 yesterday to 01:00 today, wide enough for all three hours.
        String hourRange = "&timeInterval=1&startTime=" + h22 + "&endTime=" + (today + HOUR);
        List<?> hours = await(() -> {
            List<?> rows = (List<?>) get("getHistoryData?deviceId=" + device + "&factorCode=hpa" + hourRange).get("ret");
            // Returns null until all three hour rows exist, so await keeps polling.
            return rows != null && rows.size() == 3 ? rows : null;
        }, 90);
        assertThat(hours).isNotNull();
        // newest first; 22:59:59.999 is in the 22 o'clock hour, midnight starts the next day
        assertThat(hours).extracting(h -> ((Number) ((Map<?, ?>) h).get("datetime")).longValue())
                .containsExactly(today, h23, h22);
        assertThat(stats(hours.get(2))).containsExactly(6.0, 3.0, 1.0, 1.0, 2.0, 3);
        assertThat(stats(hours.get(1))).containsExactly(9.0, 5.0, 4.0, 5.0, 4.0, 2);
        assertThat(stats(hours.get(0))).containsExactly(100.0, 100.0, 100.0, 100.0, 100.0, 1);

        Map<?, ?> dayA = await(() -> (Map<?, ?>) get("getLatestData?deviceId=" + device + "&factorCode=hpa&timeInterval=2").get("ret"), 60);
        assertThat(dayA).isNotNull();
        // The day summary is dated at yesterday's start and holds the five readings before
        // midnight: sum 15, max 5, min 1, first 1, last 4, count 5.
        assertThat(((Number) dayA.get("datetime")).longValue()).isEqualTo(today - 24 * HOUR);
        assertThat(stats(dayA)).containsExactly(15.0, 5.0, 1.0, 1.0, 4.0, 5);
        // Only 10 s are allowed here because hpa's day summary is already present.
        Map<?, ?> dayB = await(() -> (Map<?, ?>) get("getLatestData?deviceId=" + device + "&factorCode=hpb&timeInterval=2").get("ret"), 10);
        assertThat(stats(dayB)).containsExactly(150.0, 50.0, 10.0, 10.0, 40.0, 5);

        // Both the switched-off hpc and the unswitched hpd give code 0 with a null ret at the hour
        // and day intervals.
        for (String off : List.of("hpc", "hpd")) {
            for (int interval = 1; interval <= 2; interval++) {
                Map<?, ?> none = get("getLatestData?deviceId=" + device + "&factorCode=" + off + "&timeInterval=" + interval);
                assertThat(none.get("code")).isEqualTo(0);
                assertThat(none.get("ret")).isNull();
            }
        }
    }

    /** Device 1: hpx at t0, t0+1h, t0+2h, hpy at t0 and t0+2h; device 2: hpx at t0+1h. */
    private long seed(String d1, String d2) {
        // t0 is the start of the current hour minus 10 h, so every seeded hour lies in the past.
        long t0 = TimeIntervalType.HOUR.getStartTime(System.currentTimeMillis()) - 10 * HOUR;
        save(d1, "hpx", t0, 1);
        save(d1, "hpx", t0 + HOUR, 2);
        save(d1, "hpx", t0 + 2 * HOUR, 3);
        save(d1, "hpy", t0, 10);
        save(d1, "hpy", t0 + 2 * HOUR, 30);
        save(d2, "hpx", t0 + HOUR, 7);
        return t0;
    }

    /**
     * Derives each field from one value v: for v = 3 the summary is sum 6, max 4, min 2, first 3,
     * last 3, count 2. It is saved under interval 1, the one read with timeInterval=1.
     */
    private void save(String deviceId, String code, long time, double value) {
        FactorSummaryData data = new FactorSummaryData();
        data.setDeviceId(deviceId);
        data.setFactorCode(code);
        data.setDatetime(time);
        data.setSum(value * 2);
        data.setMax(value + 1);
        data.setMin(value - 1);
        data.setFirst(value);
        data.setLast(value);
        data.setCount(2L);
        summaries.save(data, 1);
    }

    private static List<Long> datetimes(Object rows) {
        List<Long> result = new ArrayList<>();
        for (Object row : (List<?>) rows) {
            result.add(((Number) ((Map<?, ?>) row).get("datetime")).longValue());
        }
        return result;
    }

    private static List<List<Object>> groups(Object groups) {
        List<List<Object>> result = new ArrayList<>();
        for (Object group : (List<?>) groups) {
            List<Object> codes = new ArrayList<>();
            for (Object row : (List<?>) group) {
                // Each row becomes "factorCode@datetime", so groups compare as plain strings.
                codes.add(((Map<?, ?>) row).get("factorCode") + "@" + ((Map<?, ?>) row).get("datetime"));
            }
            result.add(codes);
        }
        return result;
    }

    @Test
    void latestFirstAndHistoryReadOneFactorOfOneDevice() {
        String d1 = "hPRD1" + run;
        long t0 = seed(d1, "hPRD2" + run);
        String q = "?deviceId=" + d1 + "&factorCode=hpx&timeInterval=1";

        Map<?, ?> latest = (Map<?, ?>) get("getLatestData" + q).get("ret");
        // The newest hpx summary is the one at t0 + 2 h, seeded with v = 3.
        assertThat(((Number) latest.get("datetime")).longValue()).isEqualTo(t0 + 2 * HOUR);
        assertThat(stats(latest)).containsExactly(6.0, 4.0, 2.0, 3.0, 3.0, 2);
        assertThat(((Number) ((Map<?, ?>) get("getFirstData" + q).get("ret")).get("datetime")).longValue()).isEqualTo(t0);
        // A device with no summaries yields a null ret.
        assertThat(get("getFirstData?deviceId=none" + run + "&factorCode=hpx&timeInterval=1").get("ret")).isNull();

        // [start, end), newest first
        Object history = get("getHistoryData" + q + "&startTime=" + t0 + "&endTime=" + (t0 + 2 * HOUR)).get("ret");
        // The end is excluded, so t0 + 2 h is not returned.
        assertThat(datetimes(history)).containsExactly(t0 + HOUR, t0);
        // Nothing was seeded at timeInterval=2, so the list is empty.
        assertThat(get("getHistoryData?deviceId=" + d1 + "&factorCode=hpx&timeInterval=2&startTime=" + t0 + "&endTime=" + (t0 + 3 * HOUR)).get("ret"))
                .asList().isEmpty();
    }

    @Test
    void markerPagesWalkTheHistoryNewestFirst() {
        String d1 = "hPRD1" + run;
        long t0 = seed(d1, "hPRD2" + run);
        // The window [t0, t0 + 3 h) holds all three seeded hours; pages hold two timestamps each.
        String range = "&timeInterval=1&startTime=" + t0 + "&endTime=" + (t0 + 3 * HOUR) + "&pageSize=2";

        Map<?, ?> page1 = (Map<?, ?>) get("getSingleFactorHistoryData?deviceId=" + d1 + "&factorCode=hpx" + range).get("ret");
        assertThat(datetimes(page1.get("data"))).containsExactly(t0 + 2 * HOUR, t0 + HOUR);
        assertThat(page1.get("hasNext")).isEqualTo(true);
        // After two timestamps the marker is "2"; passing it back gives the remaining rows.
        assertThat(page1.get("marker")).isEqualTo("2");
        Map<?, ?> page2 = (Map<?, ?>) get("getSingleFactorHistoryData?deviceId=" + d1 + "&factorCode=hpx&marker=2" + range).get("ret");
        assertThat(datetimes(page2.get("data"))).containsExactly(t0);
        assertThat(page2.get("hasNext")).isEqualTo(false);
        // On the last page hasNext is false and the marker is null.
        assertThat(page2.get("marker")).isNull();

        // pages count timestamps; each holds every asked factor's row at that time
        String multi = "getMultiFactorHistoryData?deviceId=" + d1 + "&factorCodes=hpx,hpy" + range;
        Map<?, ?> group1 = (Map<?, ?>) get(multi).get("ret");
        assertThat(groups(group1.get("data"))).hasSize(2);
        // At t0 + 2 h both factors have rows; at t0 + 1 h only hpx has one.
        assertThat(groups(group1.get("data")).get(0)).containsExactlyInAnyOrder("hpx@" + (t0 + 2 * HOUR), "hpy@" + (t0 + 2 * HOUR));
        assertThat(groups(group1.get("data")).get(1)).containsExactly("hpx@" + (t0 + HOUR));
        assertThat(group1.get("marker")).isEqualTo("2");
        Map<?, ?> group2 = (Map<?, ?>) get(multi + "&marker=2").get("ret");
        assertThat(groups(group2.get("data"))).hasSize(1);
        assertThat(groups(group2.get("data")).get(0)).containsExactlyInAnyOrder("hpx@" + t0, "hpy@" + t0);
        assertThat(group2.get("hasNext")).isEqualTo(false);
    }

    @Test
    void pageNumberReadsCountTimestampsOfOneOrManyDevices() {
        String d1 = "hPRD1" + run;
        String d2 = "hPRD2" + run;
        long t0 = seed(d1, d2);
        String range = "&timeInterval=1&startTime=" + t0 + "&endTime=" + (t0 + 3 * HOUR);

        // d1 has three distinct timestamps, so count is 3, and page 2 of size 2 holds only the
        // third one, t0, with both factors.
        Map<?, ?> page2 = (Map<?, ?>) get("getMultiFactorHistoryPageData?deviceId=" + d1 + "&factorCodes=hpx,hpy"
                + range + "&pageNum=2&pageSize=2").get("ret");
        assertThat(((Number) page2.get("count")).longValue()).isEqualTo(3);
        assertThat(groups(page2.get("data"))).hasSize(1);
        assertThat(groups(page2.get("data")).get(0)).containsExactlyInAnyOrder("hpx@" + t0, "hpy@" + t0);

        Map<?, ?> devices = (Map<?, ?>) get("getMultiDeviceHistoryPageData?deviceIds=" + d1 + "," + d2 + "&factorCodes=hpx"
                + range + "&pageNum=1&pageSize=2").get("ret");
        // The distinct timestamps across both devices are t0, t0 + 1 h and t0 + 2 h. Page 1 takes
        // the two newest, and at t0 + 1 h both d1 and d2 have a row, giving three entries.
        assertThat(((Number) devices.get("count")).longValue()).isEqualTo(3);
        List<String> entries = new ArrayList<>();
        for (Object group : (List<?>) devices.get("data")) {
            Map<?, ?> g = (Map<?, ?>) group;
            entries.add(g.get("deviceId") + "@" + datetimes(g.get("data")));
        }
        assertThat(entries).containsExactly(d1 + "@[" + (t0 + 2 * HOUR) + "]", d1 + "@[" + (t0 + HOUR) + "]",
                d2 + "@[" + (t0 + HOUR) + "]");
        // without devices the page is empty
        Map<?, ?> none = (Map<?, ?>) get("getMultiDeviceHistoryPageData?factorCodes=hpx" + range + "&pageNum=1&pageSize=2").get("ret");
        // With no deviceIds the count is 0 and data is an empty list.
        assertThat(((Number) none.get("count")).longValue()).isEqualTo(0);
        assertThat((List<?>) none.get("data")).isEmpty();
    }

    @Test
    void unknownIntervalAndBadParametersGiveFailedResults() {
        String d1 = "hPRD1" + run;
        // Each path must fail with code 500, the given msg and a null ret.
        Map<String, String> failures = new HashMap<>();
        // timeInterval 9 has no matching type.
        failures.put("getLatestData?deviceId=" + d1 + "&factorCode=hpx&timeInterval=9", "未知类型 9");
        failures.put("getMultiFactorHistoryPageData?deviceId=" + d1 + "&factorCodes=hpx&timeInterval=9&startTime=1&endTime=2"
                + "&pageNum=1&pageSize=1", "未知类型 9");
        // A start equal to the end is rejected. Below, pageSize 0 and a missing deviceId are
        // rejected as well.
        failures.put("getHistoryData?deviceId=" + d1 + "&factorCode=hpx&timeInterval=1&startTime=5&endTime=5", "时间参数不合法");
        failures.put("getSingleFactorHistoryData?deviceId=" + d1 + "&factorCode=hpx&timeInterval=1&startTime=1&endTime=2"
                + "&pageSize=0", "分页参数不合法");
        failures.put("getFirstData?factorCode=hpx&timeInterval=1", "设备Id不能为空");
        failures.forEach((path, msg) -> {
            Map<?, ?> result = get(path);
            assertThat(result.get("code")).as(path).isEqualTo(500);
            assertThat(result.get("msg")).as(path).isEqualTo(msg);
            assertThat(result.get("ret")).as(path).isNull();
        });
    }
}
