/*
 * Integration test of the service with the TSDB store behind saving and both read tiers. The
 * @BeforeAll step registers temp and hum for the device type, turns their device_factor ids into
 * TSDB field names, gives d2 and d3 a temp mapping and posts three rounds of readings, waiting for
 * each round to be stored before the next. Most tests read those rows over the HTTP routes through
 * get, post and ret and check stored fields directly with stored(), which queries the TSDB client.
 * The last three tests call the save repository and conversion utilities without HTTP.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Filters;
import com.baidubce.services.tsdb.model.Query;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.util.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.tsdb.FieldType;
import com.valdanix.sds.tsdb.ListResponseExtractor;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;
import com.valdanix.sds.tsdb.util.TsdbNameUtil;
import com.valdanix.sds.tsdb.util.ValueUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * SDS with the Baidu TSDB store for saving and reading (the stand-in behind): the live save with its
 * filter pass, the history, latest, aggregate and count routes, the correction value and the
 * realtime refresh, the save rules and the conversions they rest on.
 */
@TestPropertySource(properties = {"sds.save.storage.database=tsdb", "sds.read.storage.hot.database=tsdb",
        "sds.read.storage.cold.database=tsdb", "dubbo.protocol.port=20895", "sds.kafka.consumer.groupId=hN-tsdb"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TsdbStoreJobsTest extends SdsTestBase {

    /** Device type: the first five characters of every device id, so the metric is SDS_HNTSD. */
    private static final String TYPE = "HNTSD";
    // Base path of the read, correction and cache routes used here.
    private static final String DATA = "/sds/deviceFactorData/";

    /** Unique per run: Redis and the filtering config outlive the in-memory stand-in. */
    private final String run = TYPE + System.currentTimeMillis();
    /** plain device, filtered device (temp mapped 0..100 onto 0..10), device for the correction */
    private final String d1 = run + "A", d2 = run + "F", d3 = run + "C";
    /** three readings a minute apart, yesterday at 10:00, so every range lies within one day */
    private final long t0 = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    private final long t1 = t0 + 60_000, t2 = t0 + 120_000;
    // TSDB field names of the two factors, derived from their ids; set in @BeforeAll and needed by
    // every stored() call.
    private String temp, hum;

    // Queried directly by stored(), bypassing the service's read routes.
    @Autowired
    private TsdbClient tsdbClient;

    // Called directly by the save-rules test, so its records never pass through the receive route.
    @Autowired
    private TsdbFactorDataSaveRepository saveRepository;

    // The context's default template, used only by idOf to look up factor ids.
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeAll
    void ingestTwoDevices() {
        // The add answers are not checked, since after the first run both factors already exist
        // for TYPE.
        for (String code : List.of("temp", "hum")) {
            rest.postForObject("/sds/deviceFactor/add", Map.of("deviceType", TYPE, "factorCode", code, "name", code, "factorType", 1), Map.class);
        }
        // The ids exist only after the adds above, so this lookup must follow them.
        temp = TsdbNameUtil.getFactorCode(idOf("temp"));
        hum = TsdbNameUtil.getFactorCode(idOf("hum"));
        // d2 and d3 get filtering type 0 on temp, mapping 0..100 onto 0..10; d1 has none, so its
        // filtered field equals its numeric one.
        for (String device : List.of(d2, d3)) {
            assertThat(post("/sds/deviceFactor/filteringConfig", Map.of("deviceCode", device, "filteringType", 0, "factorCodes", "temp",
                    "sourceRegionLow", 0.0, "sourceRegionHigh", 100.0, "targetRegionLow", 0.0, "targetRegionHigh", 10.0)).get("code")).isEqualTo(0);
        }
        // one time after the other: the saves run on their own threads and the median filter
        // window takes readings in arrival order
        List<String> filtered = List.of("3.0", "3.1", "3.2");
        // Round i posts, at t0 + i minutes, d1 temp 20 + i and hum 50 + i and d2 temp 30 + i; d3
        // gets only temp 40 in round 0.
        for (int i = 0; i < 3; i++) {
            long t = t0 + i * 60_000L;
            List<Map<String, Object>> readings = new ArrayList<>(List.of(
                    Map.of("deviceId", d1, "time", t, "code", "temp", "value", String.valueOf(20 + i)),
                    Map.of("deviceId", d1, "time", t, "code", "hum", "value", String.valueOf(50 + i)),
                    Map.of("deviceId", d2, "time", t, "code", "temp", "value", String.valueOf(30 + i))));
            if (i == 0) {
                readings.add(Map.of("deviceId", d3, "time", t, "code", "temp", "value", "40"));
            }
            assertThat(post("/sds/data/acs/receive", readings).get("code")).isEqualTo(0);
            // Copies for the lambda below, which needs effectively final values.
            int n = i + 1;
            String last = t + "," + filtered.get(i);
            // stored() lists rows oldest first, so index n - 1 is this round's row; waiting for
            // its filtered value, not only the row counts, means the next round is posted only
            // after this round's value is stored.
            await(() -> stored(d1, temp).size() == n && stored(d1, hum).size() == n
                    && stored(d2, temp + "_fixed").size() == n && stored(d2, temp + "_fixed").get(n - 1).equals(last));
        }
        // the filter pass also refreshes the realtime value
        await(() -> values(get(DATA + "getRealTimeData?deviceId=" + d3)).equals(List.of("4.0")));
    }

    @Test
    void liveSaveWritesNumericRawAndFilteredFieldsAndTheRealtimeValues() {
        // Each row is time, numeric, raw JSON string and filtered; d1's filtered equals numeric,
        // while d2's holds 30..32 mapped to 3.0..3.2 with raw kept as "30".."32".
        assertThat(stored(d1, temp, temp + "_r", temp + "_fixed")).containsExactly(
                t0 + ",20.0,\"20\",20.0", t1 + ",21.0,\"21\",21.0", t2 + ",22.0,\"22\",22.0");
        assertThat(stored(d2, temp, temp + "_r", temp + "_fixed")).containsExactly(
                t0 + ",30.0,\"30\",3.0", t1 + ",31.0,\"31\",3.1", t2 + ",32.0,\"32\",3.2");
        // Realtime values are the newest per factor, as strings: temp 22 and hum 52.
        assertThat(values(get(DATA + "getRealTimeData?deviceId=" + d1))).containsExactlyInAnyOrder("22", "52");
    }

    @Test
    void historyRoutesAnswerTheStoredValues() {
        String range = "&startDatetime=" + t0 + "&endDatetime=" + (t2 + 1);
        // Six values, newest time first and temp before hum within each time.
        Map<?, ?> found = ret(DATA + "findHistoryData?deviceId=" + d1 + "&factorCodes=temp,hum&pageIndex=1&pageSize=10" + range);
        assertThat(((Number) found.get("rowCount")).longValue()).isEqualTo(6);
        assertThat(values(found.get("items"))).containsExactly("22", "52", "21", "51", "20", "50");
        // a filtered factor reads its filtered field, and its raw field on the raw route
        assertThat(values(ret(DATA + "findHistoryData?deviceId=" + d2 + "&factorCodes=temp&pageIndex=1&pageSize=10" + range).get("items")))
                .containsExactly(3.2, 3.1, 3.0);
        // The raw route, ascending, returns the posted strings, not the mapped doubles.
        assertThat(values(ret(DATA + "findHistoryDataRaw?deviceId=" + d2 + "&factorCodes=temp&pageIndex=1&pageSize=10&sort=asc" + range)
                .get("items"))).containsExactly("30", "31", "32");

        // Grouped by time: rowCount is 3 times and page 1 of size 2 holds t2 then t1.
        Map<?, ?> grouped = ret(DATA + "findHistoryDataByGroup?deviceId=" + d1 + "&factorCodes=temp,hum&pageIndex=1&pageSize=2" + range);
        assertThat(((Number) grouped.get("rowCount")).longValue()).isEqualTo(3);
        assertThat((List<?>) grouped.get("items")).extracting(TsdbStoreJobsTest::values).containsExactly(List.of("22", "52"), List.of("21", "51"));
        // Page 2 of size 2 holds only the t1 pair, not the t0 pair that paging by time would give;
        // this matches pages counted in values (values three and four, 21 and 51) and then grouped
        // by time, as getHistoryData below also answers.
        Map<?, ?> page = ret(DATA + "getHistoryDataPage?deviceId=" + d1 + "&factorCodes=temp,hum&pageIndex=2&pageSize=2" + range);
        assertThat((List<?>) page.get("items")).extracting(TsdbStoreJobsTest::values).containsExactly(List.of("21", "51"));
        Map<?, ?> second = ret(DATA + "getHistoryData?deviceId=" + d1 + "&factorCodes=temp,hum&pageIndex=2&pageSize=2" + range);
        assertThat((List<?>) second.get("items")).extracting(TsdbStoreJobsTest::values).containsExactly(List.of("21", "51"));
        // This route puts each value under deviceFactorValue, newest time first but hum before
        // temp within a time.
        List<?> all = (List<?>) ret(DATA + "getHistoryDataByDeviceId?deviceId=" + d1 + "&startTime=" + t0 + "&endTime=" + (t2 + 1)).get("items");
        assertThat(all).extracting(m -> (Object) ((Map<?, ?>) m).get("deviceFactorValue")).containsExactly("52", "22", "51", "21", "50", "20");
    }

    @Test
    void latestRoutesAnswerTheNewestValueOfEachFactor() {
        // get rather than ret, since ret here is a list: each factor's value at t1, each stamped
        // with t1.
        List<?> latest = (List<?>) get(DATA + "findLatestByTime?deviceId=" + d1 + "&factorCodes=temp,hum&time=" + t1).get("ret");
        assertThat(values(latest)).containsExactlyInAnyOrder("21", "51");
        assertThat(latest).extracting(m -> (Object) ((Map<?, ?>) m).get("time")).containsOnly(t1);
        // Each element of this ret list is a map with its own ret list; d2's newest temp is its
        // filtered value, the double 3.2.
        List<?> newest = (List<?>) get(DATA + "getFactorLatestDouData?deviceId=" + d2 + "&factorCodes=temp").get("ret");
        assertThat(values(newest.get(0))).containsExactly(3.2);
    }

    @Test
    void aggregateAndCountRoutesFoldTheStoredValues() {
        String range = "&factorCode=temp&startDatetime=" + t0 + "&endDatetime=" + (t2 + 1);
        // Temp over the range is 20, 21 and 22: max 22, min 20, sum 63, average 21.
        assertThat(get(DATA + "maxOfRaw?deviceId=" + d1 + range).get("ret")).isEqualTo(22.0);
        assertThat(get(DATA + "minOfRaw?deviceId=" + d1 + range).get("ret")).isEqualTo(20.0);
        assertThat(get(DATA + "sumOfRaw?deviceId=" + d1 + range).get("ret")).isEqualTo(63.0);
        assertThat(get(DATA + "avgOfRaw?deviceId=" + d1 + range).get("ret")).isEqualTo(21.0);
        // The day aggregates take one time and cover its whole day, where hum ran 50..52.
        assertThat(get(DATA + "maxOfDay?deviceId=" + d1 + "&factorCode=hum&time=" + t0).get("ret")).isEqualTo(52.0);
        assertThat(get(DATA + "minOfDay?deviceId=" + d1 + "&factorCode=hum&time=" + t0).get("ret")).isEqualTo(50.0);
        // One entry per requested code, in request order, each with max, min and average.
        List<?> stats = (List<?>) get(DATA + "dataOfRaw?deviceId=" + d1 + "&factorCodes=temp,hum&startTime=" + t0 + "&endTime=" + (t2 + 1)).get("ret");
        assertThat(stats).extracting(m -> ((Map<?, ?>) m).get("factorCode") + ":" + ((Map<?, ?>) m).get("maxValue") + ":"
                + ((Map<?, ?>) m).get("minValue") + ":" + ((Map<?, ?>) m).get("avgValue")).containsExactly("temp:22.0:20.0:21.0", "hum:52.0:50.0:51.0");
        // a code the device type hasn't is left out, and the others keep their own values
        List<?> known = (List<?>) get(DATA + "dataOfRaw?deviceId=" + d1 + "&factorCodes=temp,nope,hum&startTime=" + t0 + "&endTime=" + (t2 + 1)).get("ret");
        assertThat(known).extracting(m -> ((Map<?, ?>) m).get("factorCode") + ":" + ((Map<?, ?>) m).get("maxValue"))
                .containsExactly("temp:22.0", "hum:52.0");

        // Every value of d1 in range: 3 times × 2 factors = 6.
        assertThat(get(DATA + "countOfRawDevice?deviceId=" + d1 + "&startDatetime=" + t0 + "&endDatetime=" + (t2 + 1)).get("ret")).isEqualTo(6);
        // the end of a range is left out
        assertThat(get(DATA + "countOfRawDeviceFactor?deviceId=" + d1 + "&factorCode=temp&startDatetime=" + t0 + "&endDatetime=" + t2).get("ret"))
                .isEqualTo(2);
        // the same-day rule of the raw aggregates
        assertThat(get(DATA + "maxOfRaw?deviceId=" + d1 + "&factorCode=temp&startDatetime=" + t0 + "&endDatetime=" + (t0 + 86_400_000L)).get("msg"))
                .isEqualTo("结束时间与开始时间必须是同一天");
    }

    @Test
    void correctionValueIsWrittenToTheFilteredFieldAndReadBack() {
        // d3's temp at t0 was posted as "40" and filtered to 4.0 before this correction.
        Map<String, Object> correction = Map.of("deviceId", d3, "deviceType", TYPE, "factorCode", "temp", "time", t0, "correctValue", "99.5");
        assertThat(post(DATA + "updateCorrectValue", correction).get("code")).isEqualTo(0);
        // Only the filtered field changes; the raw string stays "40".
        assertThat(stored(d3, temp + "_r", temp + "_fixed")).containsExactly(t0 + ",\"40\",99.5");
        String range = "&startDatetime=" + t0 + "&endDatetime=" + (t0 + 1);
        assertThat(values(ret(DATA + "findHistoryData?deviceId=" + d3 + "&factorCodes=temp&pageIndex=1&pageSize=10" + range).get("items")))
                .containsExactly(99.5);
        // The correction also replaces the realtime value, earlier 4.0.
        assertThat(values(get(DATA + "getRealTimeData?deviceId=" + d3))).containsExactly("99.5");
    }

    @Test
    void cacheDataRefreshesTheRealtimeValues() {
        // A device with no stored readings, so its realtime value can come only from this call.
        String device = run + "R";
        Map<String, Object> item = Map.of("deviceId", device, "deviceFactorCode", "temp", "deviceFactorValue", "77",
                "correctedFactorValue", 78.0, "acquisitionDatetime", t2);
        assertThat(post(DATA + "cacheData", Map.of("params", List.of(Map.of("deviceCode", device, "deviceFactorDataList", List.of(item)))))
                .get("code")).isEqualTo(0);
        // The realtime value shown is the corrected 78.0 as a string, not the raw 77.
        assertThat(values(get(DATA + "getRealTimeData?deviceId=" + device))).containsExactly("78.0");
    }

    @Test
    void saveDropsReadingsWithoutValueOrOutsideTheTimeBoundsAndKeepsNonNumericOnesRaw() {
        String device = run + "S";
        saveRepository.save(List.of(
                reading(device, t0, null, value("temp", "abc"), value("hum", " ")),
                reading(device, 1_000L, null, value("temp", "1")),
                reading(device, 2_000L, 2_500L, value("temp", "3")),
                reading(device, System.currentTimeMillis() + 5 * 86_400_000L, null, value("temp", "2")),
                reading(device, t1, t1 + 5, value("temp", 7))));
        // Only the t0 and t1 rows remain, since the readings at 1,000 ms, 2,000 ms and five days
        // ahead are dropped; "abc" is kept only as raw with null numeric and filtered, blank hum
        // leaves no raw field, and the integer 7 becomes 7.0, "7" and 7.0.
        assertThat(stored(device, temp, temp + "_r", temp + "_fixed", hum + "_r")).containsExactly(
                t0 + ",null,\"abc\",null,null", t1 + ",7.0,\"7\",7.0,null");
        // Only the t1 row carries occurTime; the t0 reading had none.
        assertThat(stored(device, "occurTime")).containsExactly(t1 + "," + (t1 + 5));

        // a correct value that is not a number is skipped
        saveRepository.saveCorrectValue(List.of(new CorrectDeviceFactorValueTimeDto(device, t0, "temp", null, null, "x"),
                new CorrectDeviceFactorValueTimeDto(device, t1, "temp", null, null, "8.5")));
        // The "x" correction leaves t0's filtered field absent, while t1 gets 8.5.
        assertThat(stored(device, temp + "_fixed")).containsExactly(t1 + ",8.5");
    }

    @Test
    void conversionsOfFieldNamesValueTypesAndQueryResponses() throws Exception {
        // The metric is SDS_ followed by the name with its dash turned into an underscore.
        assertThat(TsdbNameUtil.getMetric("AB-CD")).isEqualTo("SDS_AB_CD");
        assertThat(List.of(FieldType.NUMERIC.fieldName("F_12"), FieldType.RAW.fieldName("F_12"), FieldType.FILTERED.fieldName("F_12"),
                TsdbNameUtil.getRawFactorCode("F_12"), TsdbNameUtil.getCorrectFactorCode("F_12")))
                .containsExactly("F_12", "F_12_r", "F_12_fixed", "F_12_r", "F_12_fixed");

        // Numbers become doubles and numeric strings are parsed, while NaN and the zero-led "0099"
        // give null.
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "temp", 20))).isEqualTo(20.0);
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "temp", "21.5"))).isEqualTo(21.5);
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "temp", "NaN"))).isNull();
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "temp", "0099"))).isNull();
        // The "ug" suffix is cut for this code, yet the same string under temp gives null; for
        // device ALXTT1 the text after the number is cut as well.
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "KMWHPM2_5Women", "35ug"))).isEqualTo(35.0);
        assertThat(ValueUtils.getDoubleValue(dto("HNTSD1", "temp", "35ug"))).isNull();
        assertThat(ValueUtils.getDoubleValue(dto("ALXTT1", "temp", "12.5 // probe"))).isEqualTo(12.5);

        // per row the time, then one column per field; null columns are left out
        QueryDatapointsResponse response = JsonUtils.fromJsonString("{\"results\":[{\"metric\":\"SDS_HNTSD\",\"fields\":[\"a\",\"b\"],"
                + "\"groups\":[{\"groupInfos\":[],\"values\":[[1000,1.5,null],[2000,null,\"x\"],[3000,7,\"y\"]]}]}]}", QueryDatapointsResponse.class);
        // The extractor for 2 fields calls the function once per non-null column with its index:
        // 1.5 reads as double, the whole 7 as long, and strings as neither.
        assertThat(new ListResponseExtractor<String>(2).apply(response, (tav, i) -> tav.getTime() + ":" + i + ":"
                + (tav.isDouble(i) ? "double " : tav.isLong(i) ? "long " : "") + tav.getStringValue(i)))
                .containsExactly("1000:0:double 1.5", "2000:1:x", "3000:0:long 7", "3000:1:y");
    }

    // ------------------------------------------------------------------ helpers

    /** The stand-in's rows of one device, oldest first: time, then each field (JSON, null when absent). */
    private List<String> stored(String deviceId, String... fields) {
        // The whole metric of TYPE from time 1 to ten days ahead, wide enough that the
        // five-days-ahead reading would show, narrowed by the deviceId tag.
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(TYPE)).withFields(List.of(fields))
                .withFilters(new Filters().withAbsoluteStart(1L).withAbsoluteEnd(System.currentTimeMillis() + 10 * 86_400_000L)
                        .addTag("deviceId", deviceId));
        // Takes the first result's first group and joins each row's JSON nodes with commas, so
        // strings keep their quotes and empty columns print as null.
        return tsdbClient.queryDatapoints(List.of(query)).getResults().get(0).getGroups().get(0).getValues().stream()
                .map(row -> row.stream().map(JsonNode::toString).collect(Collectors.joining(","))).collect(Collectors.toList());
    }

    private Long idOf(String code) {
        return jdbc.queryForObject("select id from device_factor where device_type = ? and factor_code = ?", Long.class, TYPE, code);
    }

    private static CorrectDeviceFactorDatasDto reading(String deviceId, long time, Long occurTime, CorrectFactorValueDto... values) {
        CorrectDeviceFactorDatasDto dto = new CorrectDeviceFactorDatasDto();
        dto.setDeviceId(deviceId);
        dto.setTime(time);
        dto.setOccurTime(occurTime);
        dto.setDataList(List.of(values));
        return dto;
    }

    private static CorrectFactorValueDto value(String code, Object value) {
        CorrectFactorValueDto dto = new CorrectFactorValueDto();
        dto.setCode(code);
        dto.setValue(value);
        dto.setCorrectValue(value);
        return dto;
    }

    private static DeviceFactorValueTimeDto dto(String deviceId, String code, Object value) {
        return new DeviceFactorValueTimeDto(deviceId, 1L, code, null, value);
    }

    private Map<?, ?> post(String path, Object body) {
        return rest.postForObject(path, body, Map.class);
    }

    private Map<?, ?> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    // Unlike get, fails on a non-zero code and casts ret to a map, so routes whose ret is a list
    // use get.
    private Map<?, ?> ret(String path) {
        Map<?, ?> answer = get(path);
        assertThat(answer.get("code")).as(path + " " + answer).isEqualTo(0);
        return (Map<?, ?>) answer.get("ret");
    }

    /** The "value" of each item of an answer's list (or of the "ret" list of an answer). */
    private static List<Object> values(Object items) {
        // Takes either a whole answer, using its ret list, or a list of item maps.
        Object list = items instanceof Map ? ((Map<?, ?>) items).get("ret") : items;
        return ((List<?>) list).stream().map(m -> ((Map<?, ?>) m).get("value")).collect(Collectors.toList());
    }

    private static void await(Supplier<Boolean> condition) {
        // Checks the condition every 300 ms and fails once 30 s pass; an interrupt becomes
        // IllegalStateException.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.get()) {
            assertThat(System.currentTimeMillis()).as("waited 30 s for the TSDB store").isLessThan(deadline);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
