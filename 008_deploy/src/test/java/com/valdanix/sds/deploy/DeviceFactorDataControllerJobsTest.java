/*
 * Calls the statistics, span and by-day routes of the device factor data controller over HTTP and
 * checks the JSON results against rows written directly into the stores. Hourly statistics rows go
 * into device_data_60 through the shared statRow helper and JDBC; readings for the by-day query go
 * into Mongo through the repository. Each route is checked in its plain form and, where there is
 * one, its Raw form, and refused requests are checked by their messages.
 */
package com.valdanix.sds.deploy;

import static com.valdanix.sds.deploy.SimpleDataServiceDubboJobsTest.DAY;
import static com.valdanix.sds.deploy.SimpleDataServiceDubboJobsTest.statRow;
import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The statistics and by-day routes of DeviceFactorDataController over HTTP, with the sharding
 * tables (MariaDB) and the Mongo store behind.
 */
class DeviceFactorDataControllerJobsTest extends SdsTestBase {

    /**
     * Unique per test instance through the clock, so rows from earlier runs don't match; device +
     * "b" is a second device.
     */
    private final String device = "HRC" + System.currentTimeMillis();
    /**
     * Query suffix from DAY to DAY + 86_399_000, the day's last second, so it covers one whole
     * day.
     */
    private final String range = "&beginTime=" + DAY + "&endTime=" + (DAY + 86_399_000);

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private IDeviceFactorDataRepository mongoRepository;

    private Map<?, ?> get(String path) {
        return rest.getForObject("/sds/deviceFactorData/" + path, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> values(Object rows, String key) {
        // Takes one key from each row of a JSON list, keeping the row order.
        return ((List<Map<String, Object>>) rows).stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    /**
     * Each row carries a value pair: the plain routes are expected to return the first, the Raw
     * routes the second. The rows for device b and hrcPower check that queries stay within their
     * own device and factors.
     */
    private void hourRows() {
        statRow(jdbc, "device_data_60", device, "hrcFlow", DAY + 3_600_000, "5.5", "5.0");
        statRow(jdbc, "device_data_60", device, "hrcFlow", DAY + 7_200_000, "6.5", "6.0");
        statRow(jdbc, "device_data_60", device, "hrcPower", DAY + 3_600_000, "7.5", "7.0");
        statRow(jdbc, "device_data_60", device + "b", "hrcFlow", DAY + 3_600_000, "8.5", "8.0");
    }

    @Test
    void statisticsOfOneDevice() {
        hourRows();
        // statisticsDimension=2 is the dimension under which these device_data_60 rows are read.
        Map<?, ?> result = get("getStatisticsDeviceFactorData?deviceId=" + device + "&statisticsDimension=2&factorCodeArray=hrcFlow" + range);
        assertThat(result.get("code")).isEqualTo(0);
        assertThat(values(result.get("ret"), "deviceFactorValue")).containsExactlyInAnyOrder("5.5", "6.5");
        result = get("getStatisticsDeviceFactorDataRaw?deviceId=" + device + "&statisticsDimension=2&factorCodeArray=hrcFlow" + range);
        assertThat(values(result.get("ret"), "deviceFactorValue")).containsExactlyInAnyOrder("5.0", "6.0");
        // the service's checks come back as failed Results: a code that is no dimension, a range over two days
        assertThat(get("getStatisticsDeviceFactorData?deviceId=" + device + "&statisticsDimension=8&factorCodeArray=hrcFlow" + range).get("msg"))
                .isEqualTo("统计维度不合法");
        // endTime is one millisecond past DAY + 24 h.
        assertThat(get("getStatisticsDeviceFactorData?deviceId=" + device + "&statisticsDimension=2&factorCodeArray=hrcFlow&beginTime="
                + DAY + "&endTime=" + (DAY + 86_400_000 + 1)).get("msg")).isEqualTo("开始时间或者结束时间不合法");
    }

    @Test
    void statisticsOfSeveralDevices() {
        hourRows();
        // Repeating deviceIdArray binds both devices. ret is a map from device id to that device's
        // rows.
        String query = "?deviceIdArray=" + device + "&deviceIdArray=" + device + "b&statisticsDimension=2&factorCodeArray=hrcFlow" + range;
        Map<?, ?> ret = (Map<?, ?>) get("getAllStatisticsDeviceFactorData" + query).get("ret");
        assertThat(values(ret.get(device), "deviceFactorValue")).containsExactlyInAnyOrder("5.5", "6.5");
        assertThat(values(ret.get(device + "b"), "deviceFactorValue")).containsExactly("8.5");
        ret = (Map<?, ?>) get("getAllStatisticsDeviceFactorDataRaw" + query).get("ret");
        assertThat(values(ret.get(device + "b"), "deviceFactorValue")).containsExactly("8.0");
        // No statisticsDimension is given at all.
        assertThat(get("getAllStatisticsDeviceFactorData?deviceIdArray=" + device + "&factorCodeArray=hrcFlow" + range).get("msg"))
                .isEqualTo("统计维度不能为空！");
    }

    @Test
    void spanDataGroupedByTime() {
        hourRows();
        String query = "?deviceId=" + device + "&statisticsDimension=2&factorCodes=hrcFlow&factorCodes=hrcPower&startDatetime=" + DAY
                + "&endDatetime=" + (DAY + 86_399_000);
        // ret maps each time, as a string key, to a factor-to-value map. At DAY + 2 h only hrcFlow
        // has a row, so hrcPower is absent.
        Map<?, ?> ret = (Map<?, ?>) get("getSpanData" + query).get("ret");
        assertThat(ret.get(String.valueOf(DAY + 3_600_000))).isEqualTo(Map.of("hrcFlow", "5.5", "hrcPower", "7.5"));
        assertThat(ret.get(String.valueOf(DAY + 7_200_000))).isEqualTo(Map.of("hrcFlow", "6.5"));
        ret = (Map<?, ?>) get("getSpanDataRaw" + query).get("ret");
        assertThat(ret.get(String.valueOf(DAY + 3_600_000))).isEqualTo(Map.of("hrcFlow", "5.0", "hrcPower", "7.0"));
    }

    @Test
    void dataOfADayByFactorValue() {
        // A unique factor code keeps readings from other runs out of the counts.
        String factor = "hrcLevel" + System.currentTimeMillis();
        List<DeviceDataModel> models = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            DeviceDataModel model = new DeviceDataModel();
            model.setDeviceId(device + i);
            model.setDeviceType("HRC");
            model.setFactorCode(factor);
            model.setOriginalValue(String.valueOf(i));
            model.setCorrectValue(String.valueOf(i));
            // Devices device1 to device3 get value i at i minutes after DAY.
            model.setCreateDatetime(DAY + i * 60_000L);
            models.add(model);
        }
        // a reading of the day before is not on the day asked for
        DeviceDataModel before = new DeviceDataModel();
        before.setDeviceId(device + 1);
        before.setFactorCode(factor);
        before.setCorrectValue("1");
        before.setCreateDatetime(DAY - 60_000L);
        models.add(before);
        mongoRepository.saveFactorData(models);

        // time falls inside the day. Values 1 and 3 select devices 1 and 3, and device 1's reading
        // from the previous day is left out, so rowCount is 2.
        Map<?, ?> ret = (Map<?, ?>) get("getDataByDayValue?factorCode=" + factor + "&values=1&values=3&time=" + (DAY + 3_600_000)
                + "&pageIndex=1&pageSize=10").get("ret");
        assertThat(ret.get("rowCount")).isEqualTo(2);
        assertThat(values(ret.get("items"), "deviceId")).containsExactly(device + 1, device + 3);
        // Without values, every reading of the day counts (3). pageIndex starts at 1, so page 2 of
        // size 2 holds only the third reading.
        ret = (Map<?, ?>) get("getDataByDayValue?factorCode=" + factor + "&time=" + (DAY + 3_600_000) + "&pageIndex=2&pageSize=2").get("ret");
        assertThat(ret.get("rowCount")).isEqualTo(3);
        assertThat(values(ret.get("items"), "deviceFactorValue")).containsExactly("3");

        // factorCode is left out.
        Map<?, ?> failed = get("getDataByDayValue?time=" + DAY + "&pageIndex=1&pageSize=10");
        assertThat(failed.get("code")).isNotEqualTo(0);
        assertThat(failed.get("msg")).isEqualTo("factorCode不能为空");
    }
}
