/*
 * Shared read and maintenance tests over the HTTP routes under D, run by each subclass with its
 * own settings. Once per class, readings of two devices on yesterday's hours 1 to 6 and 1 to 3 are
 * stored through both savers, and the expected values in the tests are derived from that pattern.
 * Fields such as tag, day and the device ids are set once per instance, which the per-class
 * lifecycle shares with every test. The ok and failed helpers assert the Result code and hand back
 * its ret or msg, so tests only state what the data should look like.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.service.ISdsRealtimeSaveService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads and maintenance of factor data on the Mongo store, over HTTP. Readings of two
 * devices over six hours of yesterday are stored once through the save path the ingest takes
 * (real-time save, then the Mongo save repository). Factor hmf2 carries a correction
 * (corrected = 2 * raw); hmf1 none.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class MongoReadJobsTestBase extends SdsTestBase {

    /**
     * One hour in milliseconds, and the path prefix of every route called.
     */
    static final long H = 3_600_000L;
    static final String D = "/sds/deviceFactorData/";

    /** Unique per run: Redis keeps the real-time values of earlier runs. */
    final String tag = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);
    final String dev1 = "hmrd1" + tag;
    final String dev2 = "hmrd2" + tag;
    /**
     * Local midnight at the start of yesterday, with end as its last millisecond. All readings
     * fall in this one day, so the per-day routes accept the range.
     */
    final long day = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    final long end = day + 24 * H - 1;
    final ObjectMapper json = new ObjectMapper();

    @Autowired
    private ISdsRealtimeSaveService realtimeSaveService;
    @Autowired
    private IMongoFactorDataSaveRepository saveRepository;

    /**
     * Time of the given hour of that day, e.g. t(3) = day + 10,800,000.
     */
    long t(int hour) {
        return day + hour * H;
    }

    /**
     * dev1 gets hmf1 raw and corrected 10h (10 to 60), and hmf2 raw h + 0.5 with corrected 2h + 1
     * (3 to 13). dev2 gets hmf1 100 + h and hmf2 h, raw equal to corrected, for hours 1 to 3.
     */
    @BeforeAll
    void storeReadings() {
        for (int h = 1; h <= 6; h++) {
            store(dev1, h, 10.0 * h, 10.0 * h, h + 0.5, 2 * h + 1.0);
        }
        for (int h = 1; h <= 3; h++) {
            store(dev2, h, 100.0 + h, 100.0 + h, (double) h, (double) h);
        }
    }

    /**
     * Each hour is one DTO with both factors, saved first by the real-time saver and then by the
     * Mongo repository. As the hours go up, the latest time each device ends on is its last hour,
     * which the real-time tests expect.
     */
    private void store(String deviceId, int hour, double v1, double c1, double v2, double c2) {
        CorrectDeviceFactorDatasDto dto = new CorrectDeviceFactorDatasDto();
        dto.setDeviceId(deviceId);
        dto.setTime(t(hour));
        dto.setOccurTime(t(hour));
        dto.setDataList(List.of(new CorrectFactorValueDto("hmf1", null, v1, c1),
                new CorrectFactorValueDto("hmf2", null, v2, c2)));
        realtimeSaveService.save(dto);
        saveRepository.save(dto);
    }

    /**
     * GET when body is null, POST with the body otherwise. The response text is parsed as a tree,
     * and checked exceptions are rethrown unchecked.
     */
    JsonNode call(String path, Object body) {
        try {
            String text = body == null ? rest.getForObject(D + path, String.class)
                    : rest.postForObject(D + path, body, String.class);
            return json.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ret of a successful Result. */
    JsonNode ok(String path, Object body) {
        JsonNode result = call(path, body);
        assertThat(result.path("code").asInt()).as(path + " " + result).isEqualTo(0);
        return result.path("ret");
    }

    JsonNode ok(String path) {
        return ok(path, null);
    }

    /** The message of a failed Result. */
    String failed(String path, Object body) {
        JsonNode result = call(path, body);
        assertThat(result.path("code").asInt()).as(path + " " + result).isNotEqualTo(0);
        return result.path("msg").asText();
    }

    /**
     * One text per element in array order; an element without the field gives an empty string.
     */
    static List<String> texts(JsonNode array, String field) {
        List<String> list = new ArrayList<>();
        array.forEach(n -> list.add(n.path(field).asText()));
        return list;
    }

    /**
     * Keyed by the code field; a repeated code keeps the value of the later element.
     */
    static Map<String, String> byCode(JsonNode array, String codeField, String valueField) {
        Map<String, String> map = new HashMap<>();
        array.forEach(n -> map.put(n.path(codeField).asText(), n.path(valueField).asText()));
        return map;
    }

    /**
     * The end here is next midnight, one millisecond past end, so the whole of yesterday is
     * covered.
     */
    String range(String deviceId, String codes, String sort, int pageIndex, int pageSize) {
        return "?deviceId=" + deviceId + "&factorCodes=" + codes + "&startDatetime=" + day + "&endDatetime=" + (day + 24 * H)
                + "&sort=" + sort + "&pageIndex=" + pageIndex + "&pageSize=" + pageSize;
    }

    @Test
    void realTimeReadsShowTheLatestCorrectedValues() {
        // Latest corrected values of dev1, both from hour 6: hmf1 10 * 6 = 60.0 and hmf2 2 * 6 + 1
        // = 13.0.
        JsonNode latest = ok("getRealTimeData?deviceId=" + dev1);
        assertThat(byCode(latest, "code", "value")).containsEntry("hmf1", "60.0").containsEntry("hmf2", "13.0").hasSize(2);
        assertThat(texts(latest, "time")).containsOnly(String.valueOf(t(6)));

        // The device with no data is left out of the result object.
        JsonNode batch = ok("getRealTimeDataBatch?deviceIds=" + dev1 + "," + dev2 + ",hmnone" + tag);
        assertThat(batch.fieldNames()).toIterable().containsExactlyInAnyOrder(dev1, dev2);

        // Sorted by device id descending, dev2 comes before dev1. Page index 0 with one row holds
        // dev2 and index 1 holds dev1, so the index starts at 0.
        Map<String, Object> query = new HashMap<>(Map.of("deviceIds", List.of(dev1, dev2), "sortField", "deviceId",
                "sortDirection", "desc", "pageIndex", 0, "pageSize", 1));
        JsonNode page = ok("getPageRealTimeDataBatch", query);
        assertThat(page.path("rowCount").asLong()).isEqualTo(2);
        assertThat(texts(page.path("items"), "deviceId")).containsExactly(dev2);
        query.put("pageIndex", 1);
        JsonNode second = ok("getPageRealTimeDataBatch", query).path("items").get(0);
        assertThat(second.path("deviceId").asText()).isEqualTo(dev1);
        assertThat(second.path("factorsReal").path("hmf2").path("value").asDouble()).isEqualTo(13.0);
    }

    @Test
    void latestReadsAnswerFromTheStore() {
        // One second after hour 4, the latest readings are those of hour 4: hmf1 40.0 and hmf2 2 *
        // 4 + 1 = 9.0.
        JsonNode atFour = ok("findLatestByTime?deviceId=" + dev1 + "&factorCodes=hmf1,hmf2&time=" + (t(4) + 1000));
        assertThat(byCode(atFour, "code", "value")).containsEntry("hmf1", "40.0").containsEntry("hmf2", "9.0").hasSize(2);
        assertThat(texts(atFour, "time")).containsOnly(String.valueOf(t(4)));

        JsonNode dual = ok("getFactorLatestDouData?deviceId=" + dev1 + "&factorCodes=hmf1");
        assertThat(dual).hasSize(1);
        // The two latest hmf1 values, newest first.
        assertThat(texts(dual.get(0), "value")).containsExactly("60.0", "50.0");
    }

    @Test
    void historyReadsPageAndKeepRawAndCorrectedApart() {
        JsonNode all = ok("getHistoryDataByDeviceId?deviceId=" + dev1 + "&startTime=" + day + "&endTime=" + (day + 24 * H) + "&sort=asc");
        // 12 readings: six hours times two factors. The first two, at hour 1, are hmf1 10.0 and
        // the corrected hmf2 3.0, not its raw 1.5.
        assertThat(all.path("rowCount").asLong()).isEqualTo(12);
        List<String> times = texts(all.path("items"), "acquisitionDatetime");
        assertThat(times.get(0)).isEqualTo(String.valueOf(t(1)));
        assertThat(times.get(11)).isEqualTo(String.valueOf(t(6)));
        assertThat(texts(all.path("items"), "deviceFactorValue").subList(0, 2)).containsExactlyInAnyOrder("10.0", "3.0");

        // Page 2 of size 2 over the six hmf2 readings holds hours 3 and 4: corrected 7.0 and 9.0,
        // raw 3.5 and 4.5.
        JsonNode corrected = ok("findHistoryData" + range(dev1, "hmf2", "asc", 2, 2));
        assertThat(corrected.path("rowCount").asLong()).isEqualTo(6);
        assertThat(texts(corrected.path("items"), "value")).containsExactly("7.0", "9.0");
        assertThat(texts(corrected.path("items"), "time")).containsExactly(String.valueOf(t(3)), String.valueOf(t(4)));
        assertThat(texts(ok("findHistoryDataRaw" + range(dev1, "hmf2", "asc", 2, 2)).path("items"), "value"))
                .containsExactly("3.5", "4.5");

        JsonNode grouped = ok("findHistoryDataByGroup" + range(dev1 + "," + dev2, "hmf2", "desc", 1, 2));
        // rowCount counts the hmf2 readings of both devices, 6 + 3 = 9. The newest item is dev1's
        // hour 6: corrected 13.0, raw 6.5.
        assertThat(grouped.path("rowCount").asLong()).isEqualTo(9);
        assertThat(grouped.path("items")).hasSize(4);
        assertThat(grouped.path("items").get(0).get(0).path("value").asText()).isEqualTo("13.0");
        JsonNode rawGrouped = ok("findHistoryDataRawByGroup" + range(dev1 + "," + dev2, "hmf2", "desc", 1, 2));
        assertThat(rawGrouped.path("items").get(0).get(0).path("value").asText()).isEqualTo("6.5");

        JsonNode second = ok("queryHistoryData" + range(dev1, "hmf1,hmf2", "asc", 2, 4));
        // Here rowCount counts readings (12) while a page counts times. With six times and four
        // per page, page 2 holds hours 5 and 6, each with both factors.
        assertThat(second.path("rowCount").asLong()).isEqualTo(12);
        assertThat(second.path("pageNo").asInt()).isEqualTo(2);
        assertThat(second.path("items")).hasSize(2);
        assertThat(texts(second.path("items").get(0), "time")).containsOnly(String.valueOf(t(5))).hasSize(2);
        assertThat(texts(second.path("items").get(1), "time")).containsOnly(String.valueOf(t(6))).hasSize(2);

        JsonNode newest = ok("getHistoryData" + range(dev1, "hmf1,hmf2", "desc", 1, 2));
        assertThat(newest.path("items")).hasSize(2);
        assertThat(byCode(newest.path("items").get(0), "code", "value")).containsEntry("hmf1", "60.0").containsEntry("hmf2", "13.0");
        JsonNode newestRaw = ok("getHistoryDataRaw" + range(dev1, "hmf1,hmf2", "desc", 1, 2));
        // In descending order the second item is hour 5: raw hmf1 50.0 and hmf2 5.5.
        assertThat(byCode(newestRaw.path("items").get(1), "code", "value")).containsEntry("hmf1", "50.0").containsEntry("hmf2", "5.5");

        JsonNode page = ok("getHistoryDataPage" + range(dev1, "hmf2", "asc", 2, 2));
        assertThat(page.path("rowCount").asLong()).isEqualTo(6);
        assertThat(page.path("items").findValuesAsText("value")).containsExactly("7.0", "9.0");
        assertThat(ok("getHistoryDataRawPage" + range(dev1, "hmf2", "asc", 2, 2)).path("items").findValuesAsText("value"))
                .containsExactly("3.5", "4.5");

        JsonNode multi = ok("queryMultiDeviceData?deviceIds=" + dev1 + "," + dev2 + "&factorCodes=hmf1&startTime=" + day
                + "&endTime=" + (day + 24 * H) + "&pageIndex=1&pageSize=3");
        // Nine hmf1 readings of both devices. Newest first, the top three are dev1's hours 6, 5
        // and 4, since dev2 stops at hour 3.
        assertThat(multi.path("rowCount").asLong()).isEqualTo(9);
        assertThat(texts(multi.path("items"), "deviceId")).containsOnly(dev1).hasSize(3);
        assertThat(texts(multi.path("items"), "time")).containsExactly(String.valueOf(t(6)), String.valueOf(t(5)), String.valueOf(t(4)));
        assertThat(multi.path("items").get(0).path("values").path("hmf1").asText()).isEqualTo("60.0");
        JsonNode oldest = ok("queryMultiDeviceData?deviceIds=" + dev1 + "," + dev2 + "&factorCodes=hmf1&startTime=" + day
                + "&endTime=" + (day + 24 * H) + "&sort=asc&pageIndex=1&pageSize=3");
        assertThat(texts(oldest.path("items"), "time")).isSorted().first().isEqualTo(String.valueOf(t(1)));
    }

    @Test
    void aggregatesAndCountsAreThoseOfTheCorrectedReadings() {
        // Over hmf2's corrected values 3, 5, 7, 9, 11, 13: max 13, min 3, sum 48, average 48 / 6 =
        // 8. The raw ones would give 6.5 at most.
        String q = "?deviceId=" + dev1 + "&factorCode=hmf2&startDatetime=" + day + "&endDatetime=" + end;
        assertThat(ok("maxOfRaw" + q).asDouble()).isEqualTo(13.0);
        assertThat(ok("minOfRaw" + q).asDouble()).isEqualTo(3.0);
        assertThat(ok("sumOfRaw" + q).asDouble()).isEqualTo(48.0);
        assertThat(ok("avgOfRaw" + q).asDouble()).isEqualTo(8.0);
        assertThat(ok("maxOfDay?deviceId=" + dev1 + "&factorCode=hmf2&time=" + t(3)).asDouble()).isEqualTo(13.0);
        assertThat(ok("minOfDay?deviceId=" + dev1 + "&factorCode=hmf2&time=" + t(3)).asDouble()).isEqualTo(3.0);

        // hmf1 runs 10 to 60 in steps of 10, so its average is 35.
        JsonNode stats = ok("dataOfRaw?deviceId=" + dev1 + "&factorCodes=hmf1,hmf2&startTime=" + day + "&endTime=" + end);
        assertThat(stats).hasSize(2);
        stats.forEach(s -> {
            boolean first = "hmf1".equals(s.path("factorCode").asText());
            assertThat(s.path("maxValue").asDouble()).isEqualTo(first ? 60.0 : 13.0);
            assertThat(s.path("minValue").asDouble()).isEqualTo(first ? 10.0 : 3.0);
            assertThat(s.path("avgValue").asDouble()).isEqualTo(first ? 35.0 : 8.0);
        });

        String c = "?deviceId=" + dev1 + "&startDatetime=" + day + "&endDatetime=" + end;
        // All 12 readings of dev1 in the day, 6 of them hmf1.
        assertThat(ok("countOfRawDevice" + c).asLong()).isEqualTo(12);
        assertThat(ok("countOfRawDeviceFactor" + c + "&factorCode=hmf1").asLong()).isEqualTo(6);
    }

    @Test
    void emptyCorrectedValuesAreSkippedByTheAggregates() {
        // dev3 is saved through the repository only. Its hour 1 reading has raw 4.0 and an empty
        // corrected value; hours 2 and 3 have 8.0 and 12.0 on both. The aggregates give max 12,
        // min 8 and average 10, so neither the empty value nor the raw 4 is counted.
        String dev3 = "hmrd3" + tag;
        for (int h = 1; h <= 3; h++) {
            CorrectDeviceFactorDatasDto dto = new CorrectDeviceFactorDatasDto();
            dto.setDeviceId(dev3);
            dto.setTime(t(h));
            dto.setOccurTime(t(h));
            dto.setDataList(List.of(new CorrectFactorValueDto("hmf2", null, 4.0 * h, h == 1 ? "" : 4.0 * h)));
            saveRepository.save(dto);
        }
        String q = "?deviceId=" + dev3 + "&factorCode=hmf2&startDatetime=" + day + "&endDatetime=" + end;
        assertThat(ok("maxOfRaw" + q).asDouble()).isEqualTo(12.0);
        assertThat(ok("minOfRaw" + q).asDouble()).isEqualTo(8.0);
        assertThat(ok("avgOfRaw" + q).asDouble()).isEqualTo(10.0);
        assertThat(ok("minOfDay?deviceId=" + dev3 + "&factorCode=hmf2&time=" + t(3)).asDouble()).isEqualTo(8.0);
    }

    @Test
    void correctionAndCacheRefreshChangeWhatIsRead() {
        // Setting dev2's hour 3 hmf1 corrected value to 555 changes the corrected history and the
        // real-time value, while the raw reading stays 100 + 3 = 103.0.
        Map<String, Object> correction = Map.of("deviceId", dev2, "factorCode", "hmf1", "time", t(3), "correctValue", "555");
        ok("updateCorrectValue", correction);
        assertThat(texts(ok("findHistoryData" + range(dev2, "hmf1", "desc", 1, 1)).path("items"), "value")).containsExactly("555");
        assertThat(texts(ok("findHistoryDataRaw" + range(dev2, "hmf1", "desc", 1, 1)).path("items"), "value")).containsExactly("103.0");
        assertThat(byCode(ok("getRealTimeData?deviceId=" + dev2), "code", "value")).containsEntry("hmf1", "555");

        // A reading one minute after hour 3 with raw 77 and corrected 78.0 is cached. The
        // real-time hmf1 now shows the corrected 78.0 at that time, hmf2 keeps its hour 3 value
        // 3.0, and the paged batch reads the same.
        long time = t(3) + 60_000;
        Map<String, Object> reading = Map.of("deviceId", dev2, "deviceFactorCode", "hmf1", "deviceFactorValue", 77,
                "correctedFactorValue", 78.0, "acquisitionDatetime", time);
        ok("cacheData", Map.of("params", List.of(Map.of("deviceCode", dev2, "deviceFactorDataList", List.of(reading)))));
        JsonNode latest = ok("getRealTimeData?deviceId=" + dev2);
        assertThat(byCode(latest, "code", "value")).containsEntry("hmf1", "78.0").containsEntry("hmf2", "3.0");
        assertThat(byCode(latest, "code", "time")).containsEntry("hmf1", String.valueOf(time));
        JsonNode page = ok("getPageRealTimeDataBatch", Map.of("deviceIds", List.of(dev2), "pageIndex", 0, "pageSize", 10));
        assertThat(page.path("items").get(0).path("factorsReal").path("hmf1").path("value").asDouble()).isEqualTo(78.0);
    }
}
