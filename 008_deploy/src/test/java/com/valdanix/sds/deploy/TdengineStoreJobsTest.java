/*
 * Spring integration test of the TDengine save and read paths. Readings posted to the receive
 * route are polled out of the sds super table through a JdbcTemplate over the TDengine data
 * source. History and aggregate routes are checked against records written straight through the
 * save repository, and the read repository is called for a device that has no sub tables. A save
 * repository built by hand around a recording proxy of the mapper shows how records are dropped,
 * batched and given tables. The per-class instance lets the non-static @BeforeAll build jdbc and
 * register both factor codes before any test runs.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.tdengine.cache.TableCache;
import com.valdanix.sds.tdengine.config.TdengineSaveProperties;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataMapper;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataReadRepository;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataSaveRepository;
import com.valdanix.sds.tdengine.dto.SubTableDto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * The TDengine store (tdengine for saving and both read tiers): readings in over HTTP (through
 * Kafka) become rows of one sub table per device and factor in the TDengine stand-in, and the
 * history and aggregate routes answer from them.
 */
@TestPropertySource(properties = {"sds.save.storage.database=tdengine", "sds.read.storage.hot.database=tdengine",
        "sds.read.storage.cold.database=tdengine", "dubbo.protocol.port=20896", "sds.kafka.consumer.groupId=hOtdengine"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TdengineStoreJobsTest extends SdsTestBase {

    /** The device type is the first five characters of a device id. */
    private static final String TYPE = "hOTDE";
    // Its dot makes its sub table name the exception to lower-casing: the first test expects
    // t_<device>_pm25 with the dot gone and the device's case kept, and queries it quoted with
    // backticks.
    private static final String PM = "pm2.5";
    // One hour in milliseconds (3,600,000), the width of every read range here; doubled, it is the
    // age of the record the last test's second save drops.
    private static final long HOUR = 3600_000L;

    /** Unique per run: MySQL and Redis keep earlier runs' rows. */
    private final String run = String.valueOf(System.currentTimeMillis());

    // The qualifier selects the bean named tdengineDataSource, which jdbc wraps for the direct row
    // count and table name checks.
    @Autowired
    @Qualifier("tdengineDataSource")
    private DataSource tdengine;

    // The real mapper, kept so the recording proxy in the last test can forward each call to it
    // and rows still reach TDengine.
    @Autowired
    private TdengineFactorDataMapper mapper;

    // Used by the history test to write records directly, without HTTP or a consumer, so they are
    // stored before any route is asked.
    @Autowired
    private TdengineFactorDataSaveRepository saveRepository;

    @Autowired
    private TdengineFactorDataReadRepository readRepository;

    private JdbcTemplate jdbc;

    // Builds jdbc and adds temp and pm2.5 to the device type; the add answers are never checked
    // because on later runs the factors already exist.
    @BeforeAll
    void defineFactors() {
        jdbc = new JdbcTemplate(tdengine);
        for (String code : List.of("temp", PM)) {
            // already there after the first run ("设备因子已存在")
            rest.postForObject("/sds/deviceFactor/add",
                    Map.of("deviceType", TYPE, "factorCode", code, "name", code, "factorType", 1), String.class);
        }
    }

    @Test
    void readingsOfTwoDevicesBecomeRowsOfSubTablesNamedByDeviceAndFactor() {
        // Both ids start with TYPE, so they belong to that device type, and the run stamp keeps
        // them apart from earlier runs' rows.
        String a = TYPE + run + "a";
        String b = TYPE + run + "b";
        long now = System.currentTimeMillis();
        // Four readings: two of a's temp a second apart, a's pm2.5 and b's temp. The route only
        // accepts them (code 0); the rows arrive later.
        assertThat(rest.postForObject("/sds/data/acs/receive", List.of(
                reading(a, "temp", "21.5", now - 2000), reading(a, PM, "35", now - 2000),
                reading(a, "temp", "22.5", now - 1000), reading(b, "temp", "18", now - 1000)), String.class))
                .contains("\"code\":0");

        // The supplier answers null until all four rows exist, which keeps await polling;
        // answering false instead would end the wait at once, since await stops on any non-null
        // value.
        await(() -> count("SELECT COUNT(*) FROM sds WHERE device_id IN (?, ?)", a, b) == 4 ? true : null);
        // a plain name is lower-cased; another loses its dots and keeps its case, quoted
        String aTemp = ("t_" + a + "_temp").toLowerCase();
        // Three distinct table names for four rows, because a's two temp readings share one sub
        // table.
        assertThat(jdbc.queryForList("SELECT DISTINCT tbname FROM sds WHERE device_id IN (?, ?)", String.class, a, b))
                .containsExactlyInAnyOrder(aTemp, "t_" + a + "_pm25", ("t_" + b + "_temp").toLowerCase());
        assertThat(jdbc.queryForList("SELECT original_value FROM " + aTemp + " ORDER BY ts ASC", Double.class))
                .containsExactly(21.5, 22.5);
        // The pm2.5 value is stored both as the double 35.0 and as the posted string "35", and the
        // code column keeps the dotted factor code.
        Map<String, Object> pm = jdbc.queryForMap("SELECT original_value, correct_value_str, code FROM `t_" + a + "_pm25`");
        assertThat(pm).containsEntry("original_value", 35.0).containsEntry("correct_value_str", "35").containsEntry("code", PM);
    }

    @Test
    void historyAndAggregateRoutesAnswerFromTheSubTables() {
        String c = TYPE + run + "c";
        // Yesterday at 10:00 local time, so base to base + HOUR lies in the past and within one
        // day.
        long base = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Three times a minute apart holding four values: temp 10, 20 and 30, with pm2.5 5 beside
        // the 20.
        saveRepository.save(List.of(record(c, base, "temp", 10), record(c, base + 60_000, "temp", 20, PM, 5),
                record(c, base + 120_000, "temp", 30)));
        String range = "&startDatetime=" + base + "&endDatetime=" + (base + HOUR);

        // pages of times, newest first, each with all its values
        Map<?, ?> groups = (Map<?, ?>) ret("findHistoryDataByGroup?deviceId=" + c + "&factorCodes=temp&factorCodes=" + PM
                + range + "&pageIndex=1&pageSize=2");
        // The grouped route counts times (3), not values; with page size 2 and newest first, page
        // 1 holds the +2 min group [30] and the +1 min group [20, 5], and page 2 the base group
        // [10].
        assertThat(((Number) groups.get("rowCount")).longValue()).isEqualTo(3);
        List<?> items = (List<?>) groups.get("items");
        assertThat(items).hasSize(2);
        assertThat(values(items.get(0))).containsExactly(30);
        assertThat(values(items.get(1))).containsExactlyInAnyOrder(20, 5);
        assertThat(((Map<?, ?>) ((List<?>) items.get(1)).get(0)).get("time")).isEqualTo(base + 60_000);
        Map<?, ?> lastPage = (Map<?, ?>) ret("findHistoryDataByGroup?deviceId=" + c + "&factorCodes=temp&factorCodes=" + PM
                + range + "&pageIndex=2&pageSize=2");
        assertThat(values(((List<?>) lastPage.get("items")).get(0))).containsExactly(10);

        // pages of values
        Map<?, ?> rows = (Map<?, ?>) ret("findHistoryData?deviceId=" + c + "&factorCodes=temp&factorCodes=" + PM
                + range + "&sort=asc&pageIndex=1&pageSize=3");
        // The plain route counts values (4); sorted ascending, a page of 3 starts at the base temp
        // 10.
        assertThat(((Number) rows.get("rowCount")).longValue()).isEqualTo(4);
        assertThat(values(rows.get("items"))).hasSize(3).startsWith(10);
        // This route names its range startTime and endTime and covers every factor of the device,
        // again 4 values.
        Map<?, ?> all = (Map<?, ?>) ret("getHistoryDataByDeviceId?deviceId=" + c + "&startTime=" + base + "&endTime=" + (base + HOUR));
        assertThat(((Number) all.get("rowCount")).longValue()).isEqualTo(4);
        assertThat(values(ret("findLatestByTime?deviceId=" + c + "&factorCodes=temp&factorCodes=" + PM + "&time=" + (base + 60_000))))
                .containsExactlyInAnyOrder(20, 5);

        // Temp alone holds 10, 20 and 30: max 30, min 10, average 60 / 3 = 20, count 3.
        String temp = "?deviceId=" + c + "&factorCode=temp" + range;
        assertThat(((Number) ret("maxOfRaw" + temp)).doubleValue()).isEqualTo(30.0);
        assertThat(((Number) ret("minOfRaw" + temp)).doubleValue()).isEqualTo(10.0);
        assertThat(((Number) ret("avgOfRaw" + temp)).doubleValue()).isEqualTo(20.0);
        assertThat(((Number) ret("countOfRawDeviceFactor" + temp)).longValue()).isEqualTo(3);
    }

    @Test
    void readOfADeviceWithoutSubTableAnswersAnEmptyPage() {
        String none = TYPE + run + "z";
        long now = System.currentTimeMillis();
        // one factor reads its sub table, which does not exist: the repository answers null
        assertThat(readRepository.doFindHistoryData(none, List.of("temp"), now - HOUR, now, "desc", 0, 10)).isNull();
        String range = "&startDatetime=" + (now - HOUR) + "&endDatetime=" + now + "&pageIndex=1&pageSize=10";
        Map<?, ?> one = (Map<?, ?>) ret("findHistoryData?deviceId=" + none + "&factorCodes=temp" + range);
        // The route turns the repository's null into rowCount 0 with an empty item list.
        assertThat(one.get("rowCount")).isEqualTo(0);
        assertThat((List<?>) one.get("items")).isEmpty();
        // several factors read the super table by table names
        Map<?, ?> several = (Map<?, ?>) ret("findHistoryDataByGroup?deviceId=" + none + "&factorCodes=temp&factorCodes=" + PM + range);
        assertThat(several.get("rowCount")).isEqualTo(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveDropsRecordsOutsideTheKeepWindowWritesInBatchesAndCreatesMissingTablesOnce() {
        // One entry per insertBatch call: the total number of records across the lists of its map
        // argument.
        List<Integer> batches = new ArrayList<>();
        List<String> created = new ArrayList<>();
        // A JDK proxy of the mapper interface that notes insertBatch and createSubTable calls,
        // then forwards every call to the real mapper so rows are still written.
        TdengineFactorDataMapper counting = (TdengineFactorDataMapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TdengineFactorDataMapper.class}, (proxy, method, args) -> {
                    if (method.getName().equals("insertBatch")) {
                        batches.add(((Map<?, List<?>>) args[0]).values().stream().mapToInt(List::size).sum());
                    } else if (method.getName().equals("createSubTable")) {
                        created.add(((SubTableDto) args[0]).getCode());
                    }
                    try {
                        return method.invoke(mapper, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the mapper's own exception instead of the reflection wrapper,
                        // so the repository sees what the real mapper threw.
                        throw e.getCause();
                    }
                });
        // A 60 minute keep window and at most 2 records per insert; these settings and the fresh
        // cache reach only this hand-built repository.
        TdengineSaveProperties properties = new TdengineSaveProperties();
        properties.setDbKeepMinutes(60L);
        properties.setMaxRecordsOnceTime(2);
        properties.setSaveOnAutoCreateTable(false);
        // Starts empty, so the first save must create each sub table of d; the repository then
        // marks created tables in it.
        TableCache cache = new TableCache();
        TdengineFactorDataSaveRepository repository = new TdengineFactorDataSaveRepository(counting, properties, cache);

        String d = TYPE + run + "d";
        long now = System.currentTimeMillis();
        // The record at now - 61 min is outside the 60 minute window and dropped. The other 5
        // values, 3 at now - 59 min and 2 at now, go out in batches of 2, 2 and 1, and each of the
        // three codes gets one sub table.
        repository.save(List.of(record(d, now - 61 * 60_000, "temp", 1),
                record(d, now - 59 * 60_000, "temp", 2, PM, 3, "hum", 4), record(d, now, "temp", 5, PM, 6)));
        assertThat(batches).containsExactly(2, 2, 1);
        assertThat(created).containsExactlyInAnyOrder("temp", PM, "hum");
        assertThat(cache.existed(d, PM)).isTrue();
        assertThat(count("SELECT COUNT(*) FROM sds WHERE device_id = ?", d)).isEqualTo(5);

        // Temp at now + 1 s is kept and pm2.5 at now - 2 h dropped; the single record goes as a
        // batch of 1, temp's table is already cached so nothing is created, and the row count
        // rises to 6.
        repository.save(List.of(record(d, now + 1000, "temp", 7), record(d, now - 2 * HOUR, PM, 8)));
        assertThat(created).hasSize(3);
        assertThat(batches).containsExactly(2, 2, 1, 1);
        assertThat(count("SELECT COUNT(*) FROM sds WHERE device_id = ?", d)).isEqualTo(6);
    }

    // The JSON body of one reading for the receive route, with its value as a string.
    private static Map<String, Object> reading(String deviceId, String code, String value, long time) {
        return Map.of("deviceId", deviceId, "code", code, "value", value, "time", time);
    }

    /** One record of a device at one time: code, value, code, value… (corrected value = value). */
    private static CorrectDeviceFactorDatasDto record(String deviceId, long time, Object... codeValues) {
        List<CorrectFactorValueDto> values = new ArrayList<>();
        // Walks the arguments as code-value pairs, so an odd count indexes past the end; each
        // value serves as both raw and corrected value, with the second argument null.
        for (int i = 0; i < codeValues.length; i += 2) {
            values.add(new CorrectFactorValueDto((String) codeValues[i], null, codeValues[i + 1], codeValues[i + 1]));
        }
        CorrectDeviceFactorDatasDto dto = new CorrectDeviceFactorDatasDto();
        dto.setDeviceId(deviceId);
        dto.setTime(time);
        dto.setOccurTime(time);
        dto.setDataList(values);
        return dto;
    }

    private long count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Long.class, args);
    }

    /** The ret of a successful read route. */
    private Object ret(String path) {
        // Fails on any non-zero code, putting the path and the whole answer in the failure
        // message.
        Map<?, ?> answer = rest.getForObject("/sds/deviceFactorData/" + path, Map.class);
        assertThat(answer.get("code")).as(path + " " + answer).isEqualTo(0);
        return answer.get("ret");
    }

    /** The values of a list of dtos. */
    private static List<Object> values(Object dtoList) {
        List<Object> values = new ArrayList<>();
        ((List<?>) dtoList).forEach(dto -> values.add(((Map<?, ?>) dto).get("value")));
        return values;
    }

    /** Polls until the supplier gives a value, for at most 20 s. */
    private static <T> T await(Supplier<T> supplier) {
        // Polls every 200 ms and fails the test once 20 s pass without a non-null value; an
        // interrupt is rethrown as IllegalStateException.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            assertThat(System.currentTimeMillis()).as("waited 20 s").isLessThan(deadline);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
