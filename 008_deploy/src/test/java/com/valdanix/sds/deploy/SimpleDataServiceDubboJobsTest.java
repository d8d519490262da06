/*
 * Calls SDS's Dubbo services from a consumer built inside the test JVM. It defines a factor, sends
 * readings with addData and polls until they become readable, then checks aggregates, paging,
 * real-time data and statistics. Statistics rows are written straight into the per-dimension
 * tables with JdbcTemplate, read back over Dubbo, and corrected. The correction's effect is then
 * checked both in the service's answers and in the tables themselves.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.api.service.ISdsApiService;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.service.ISimpleDataService;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Dubbo services of SDS (ISimpleDataService, ISdsApiService) called by a Dubbo 2.6 consumer
 * over the direct URL of the running provider.
 */
class SimpleDataServiceDubboJobsTest extends SdsTestBase {

    /**
     * The current-millis suffix keeps this run's factor definitions and rows apart from those of
     * earlier runs.
     */
    static final String TYPE = "HRD" + System.currentTimeMillis();
    static final String DEVICE = TYPE + "1";
    /**
     * Local midnight of today in epoch ms; every time used here is an offset from it.
     */
    static final long DAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

    static ISimpleDataService simpleDataService;
    static ISdsApiService sdsApiService;

    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void consumers() {
        // JUnit creates a new instance for each test, so the references live in static fields and
        // are built only on the first test.
        if (simpleDataService == null) {
            simpleDataService = reference(ISimpleDataService.class);
            sdsApiService = reference(ISdsApiService.class);
        }
    }

    /**
     * The direct URL skips any registry and connects to the provider on port 20880 of this host.
     * The 30 s timeout allows for slow first calls.
     */
    static <T> T reference(Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("hrd-consumer"));
        reference.setInterface(type);
        reference.setUrl("dubbo://127.0.0.1:20880");
        reference.setTimeout(30000);
        return reference.get();
    }

    /** A statistics row as the sharding tables hold it (the program has no writer for them). */
    static void statRow(JdbcTemplate jdbc, String table, String device, String factor, long time, String correct, String original) {
        // System.nanoTime supplies a distinct id per call. factor_type is fixed at 1, and one
        // timestamp fills both the create and last-modify columns.
        jdbc.update("insert into " + table + " (id, device_id, device_type, factor_code, factor_type, create_datetime,"
                + " original_value, correct_value, last_modify_datetime) values (?, ?, ?, ?, 1, ?, ?, ?, ?)",
                System.nanoTime(), device, TYPE, factor, new Timestamp(time), original, correct, new Timestamp(time));
    }

    static DeviceFactorData reading(String device, String factor, Object value, long time) {
        DeviceFactorData data = new DeviceFactorData(device, factor, value, time);
        // The device type is set explicitly rather than derived from the device id.
        data.setDeviceType(TYPE);
        return data;
    }

    @Test
    void factorAddDataAndReadsOverDubbo() throws Exception {
        DeviceFactor factor = new DeviceFactor();
        factor.setDeviceType(TYPE);
        factor.setFactorCode("hrdTemp");
        factor.setName("temperature");
        factor.setFactorType(1);
        simpleDataService.saveDeviceFactor(factor);
        assertThat(simpleDataService.getDeviceFactorByFactorCode("hrdTemp", TYPE).getName()).isEqualTo("temperature");

        DeviceFactorsData data = new DeviceFactorsData();
        data.setDeviceCode(DEVICE);
        data.setDeviceFactorDataList(new ArrayList<>(Arrays.asList(reading(DEVICE, "hrdTemp", "20.5", DAY + 60_000),
                reading(DEVICE, "hrdTemp", "22.5", DAY + 120_000))));
        // A successful addData does not mean the readings can be read yet, hence the polling
        // below.
        assertThat(sdsApiService.addData(data).getCode()).isEqualTo(Result.SUCCESS);

        // Polls every 200 ms for up to 20 s until both readings are counted; the assertion after
        // the loop reports a timeout.
        long deadline = System.currentTimeMillis() + 20_000;
        while (simpleDataService.countOfRaw(DEVICE, "hrdTemp", DAY, DAY + 3_600_000) < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertThat(simpleDataService.countOfRaw(DEVICE, "hrdTemp", DAY, DAY + 3_600_000)).isEqualTo(2);
        // Values are sent as strings but aggregated numerically: (20.5 + 22.5) / 2 = 21.5.
        assertThat(simpleDataService.avgOfRaw(DEVICE, "hrdTemp", DAY, DAY + 3_600_000)).isEqualTo(21.5);
        assertThat(simpleDataService.maxOfRaw(DEVICE, "hrdTemp", DAY, DAY + 3_600_000)).isEqualTo(22.5);

        QueryResult<?> page = simpleDataService.getHistoryDataPage(DEVICE, DAY, DAY + 3_600_000, Arrays.asList("hrdTemp"), 1, 10);
        assertThat(page.getRowCount()).isEqualTo(2);
        assertThat(page.getItems().toString()).contains("22.5").contains("20.5");

        List<DeviceFactorData> realTime = simpleDataService.getRealTimeData(DEVICE);
        // Only the newest reading, the one at DAY + 120,000 ms, is the real-time value.
        assertThat(realTime).extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("22.5");

        // the 30-minute dimension of several devices is read from the readings themselves
        assertThat(simpleDataService.getAllStatisticsDeviceFactorData(Arrays.asList(DEVICE), 1, Arrays.asList("hrdTemp"), DAY,
                DAY + 3_600_000).get(DEVICE)).extracting(DeviceFactorData::getDeviceFactorValue).containsExactlyInAnyOrder("20.5", "22.5");
    }

    @Test
    void statisticsOfADimensionAndCorrectionOverDubbo() {
        String device = DEVICE + "s";
        // dimension codes: 1, 2, 3 and 5 are the 30-minute, hour, day and month tables
        Map<Integer, String> tables = Map.of(1, "device_data_30", 2, "device_data_60", 3, "device_data_1440", 5, "device_data_43200");
        // Each table gets one row at DAY + 1 h, with correct value "<table>.5" and original value
        // "<table>.0", so the returned value names the table that answered.
        tables.forEach((code, table) -> statRow(jdbc, table, device, "hrdFlow", DAY + 3_600_000, table + ".5", table + ".0"));
        // The window DAY to DAY + 86,399,000 ms covers the day up to 23:59:59.
        tables.forEach((code, table) -> assertThat(simpleDataService.getStatisticsDeviceFactorData(device, code,
                Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000)).extracting(DeviceFactorData::getDeviceFactorValue).containsExactly(table + ".5"));
        List<DeviceFactorData> hour = simpleDataService.getStatisticsDeviceFactorData(device, 2, Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000);
        assertThat(hour.get(0).getAcquisitionDatetime()).isEqualTo(DAY + 3_600_000);
        Map<String, List<DeviceFactorData>> day = simpleDataService.getAllStatisticsDeviceFactorData(Arrays.asList(device), 3,
                Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000);
        assertThat(day.get(device)).extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("device_data_1440.5");
        // The Raw variant returns the original_value column instead of correct_value.
        assertThat(simpleDataService.getAllStatisticsDeviceFactorDataRaw(Arrays.asList(device), 3, Arrays.asList("hrdFlow"), DAY,
                DAY + 86_399_000).get(device)).extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("device_data_1440.0");

        // Correcting the hour row updates one row and also records the correction in
        // device_factor_data_correct. The stored value reads back as "61.0", while the Raw read
        // still shows the original value.
        assertThat(simpleDataService.updateCorrectValue(device, TYPE, "hrdFlow", DAY + 3_600_000, "61", 2)).isEqualTo(1);
        assertThat(simpleDataService.getStatisticsDeviceFactorData(device, 2, Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000))
                .extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("61.0");
        assertThat(simpleDataService.getStatisticsDeviceFactorDataRaw(device, 2, Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000))
                .extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("device_data_60.0");
        assertThat(jdbc.queryForObject("select count(*) from device_factor_data_correct where device_id = ? and correct_value = ?",
                Integer.class, device, "61")).isEqualTo(1);

        // dimension -1 is the raw readings of table device_data
        jdbc.update("insert into device_data (id, device_id, device_type, factor_code, create_datetime, original_value, correct_value)"
                + " values (?, ?, ?, 'hrdFlow', ?, '4.0', '4.5')", System.nanoTime(), device, TYPE, new Timestamp(DAY + 60_000));
        assertThat(simpleDataService.getStatisticsDeviceFactorData(device, -1, Arrays.asList("hrdFlow"), DAY, DAY + 86_399_000))
                .extracting(DeviceFactorData::getDeviceFactorValue).containsExactly("4.5");
        // With dimension -1 the correction lands in device_data.correct_value, again formatted as
        // "41.0".
        assertThat(simpleDataService.updateCorrectValue(device, TYPE, "hrdFlow", DAY + 60_000, "41", -1)).isEqualTo(1);
        assertThat(jdbc.queryForObject("select correct_value from device_data where device_id = ?", String.class, device))
                .isEqualTo("41.0");
    }
}
