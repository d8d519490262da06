/*
 * Drives the device factor configuration routes over HTTP and checks both the JSON reply and,
 * through JDBC, the rows in device_factor, device_filtering_config and
 * device_factor_statistics_config. One test walks the normal life of factor definitions, another
 * the refusals with their codes and messages, and two cover the filtering config and the
 * statistics switches. Every row a test writes starts with the run's tag as device type, device
 * code or device id, so the queries see only this run's rows.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Factor configuration over HTTP with MariaDB behind: device factor definitions, the filtering
 * config and the statistics switches.
 */
class FactorConfigJobsTest extends SdsTestBase {

    /** Unique per run: the tables keep earlier runs' rows. */
    private final String tag = "hkFC" + System.currentTimeMillis();

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Both helpers read any reply as a map with code, msg and ret.
     */
    private Map<?, ?> post(String path, Object body) {
        return rest.postForObject(path, body, Map.class);
    }

    private Map<?, ?> get(String path) {
        return rest.getForObject(path, Map.class);
    }

    /**
     * Uses a mutable HashMap rather than Map.of, which rejects null values: id and name may be
     * null here, and tests change fields afterwards. factorType 1 is the type the page reply names
     * 均值.
     */
    private static Map<String, Object> factor(Object id, String deviceType, String code, String name) {
        Map<String, Object> f = new java.util.HashMap<>();
        f.put("id", id);
        f.put("deviceType", deviceType);
        f.put("factorCode", code);
        f.put("name", name);
        f.put("factorType", 1);
        return f;
    }

    /**
     * Returns the id of the tag's factor with this code. queryForObject throws when no row
     * matches, which fails the test.
     */
    private Long idOf(String code) {
        return jdbc.queryForObject("select id from device_factor where device_type = ? and factor_code = ?",
                Long.class, tag, code);
    }

    @Test
    void deviceFactorDefinitionsAreKeptInMysql() {
        assertThat(post("/sds/deviceFactor/add", factor(null, tag, "temp", "temperature")).get("code")).isEqualTo(0);
        assertThat(post("/sds/deviceFactor/add", factor(null, tag, "hum", "humidity")).get("code")).isEqualTo(0);

        // Each entry carries the factor's name under the key factor.
        List<Map<String, Object>> byType = (List<Map<String, Object>>) get("/sds/deviceFactor/getByDeviceType?deviceType=" + tag).get("ret");
        assertThat(byType).extracting(m -> m.get("factor")).containsExactlyInAnyOrder("temperature", "humidity");

        // With pageNo=1 and pageSize=1, rowCount still counts both factors while items holds one.
        Map<?, ?> page = (Map<?, ?>) get("/sds/deviceFactor/getByPage?deviceType=" + tag + "&pageNo=1&pageSize=1").get("ret");
        assertThat(((Number) page.get("rowCount")).longValue()).isEqualTo(2);
        assertThat((List<?>) page.get("items")).hasSize(1);
        assertThat(((Map<?, ?>) ((List<?>) page.get("items")).get(0)).get("factorTypeName")).isEqualTo("均值");

        assertThat(get("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + tag + "&factorCode=temp").get("ret")).isEqualTo(true);
        assertThat(get("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + tag + "&factorCode=none").get("ret")).isEqualTo(false);
        Map<?, ?> byCode = (Map<?, ?>) get("/sds/deviceFactor/getByFactorCode?deviceType=" + tag + "&factorCode=hum").get("ret");
        assertThat(byCode.get("name")).isEqualTo("humidity");

        Long tempId = idOf("temp");
        // update finds the factor by id; the new name is checked both in the table and through
        // getDeviceFactor.
        assertThat(post("/sds/deviceFactor/update", factor(tempId, tag, "temp", "air temperature")).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select name from device_factor where id = ?", String.class, tempId))
                .isEqualTo("air temperature");
        assertThat(((Map<?, ?>) get("/sds/deviceFactor/getDeviceFactor?id=" + tempId).get("ret")).get("name"))
                .isEqualTo("air temperature");

        Long humId = idOf("hum");
        // delete/{id} is posted with no body; one of the tag's factors remains.
        assertThat(post("/sds/deviceFactor/delete/" + humId, null).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from device_factor where device_type = ?", Integer.class, tag))
                .isEqualTo(1);

        // batches: an existing code is skipped when the caller asks to go on
        assertThat(post("/sds/deviceFactor/addBatch", Map.of("isContinueIfFailure", true, "deviceFactorList",
                List.of(factor(null, tag, "temp", "again"), factor(null, tag, "pm", "pm25")))).get("code")).isEqualTo(0);
        // pm was added by the batch, while temp kept its name, as the ordered query below shows.
        Long pmId = idOf("pm");
        assertThat(post("/sds/deviceFactor/updateBatch", Map.of("isContinueIfFailure", false, "deviceFactorList",
                List.of(factor(pmId, tag, "pm", "PM2.5")))).get("code")).isEqualTo(0);
        // Ordered by factor_code, so pm comes before temp.
        assertThat(jdbc.queryForList("select name from device_factor where device_type = ? order by factor_code",
                String.class, tag)).containsExactly("PM2.5", "air temperature");

        // save and delete by device type and code
        Map<String, Object> base = Map.of("deviceType", tag, "code", "volt", "name", "voltage", "valueType", "double");
        // save and delete take the device type and code in the body; valueType is stored in
        // value_type.
        assertThat(post("/sds/deviceFactor/save", base).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select value_type from device_factor where device_type = ? and factor_code = 'volt'",
                String.class, tag)).isEqualTo("double");
        assertThat(post("/sds/deviceFactor/delete", base).get("code")).isEqualTo(0);
        assertThat(get("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + tag + "&factorCode=volt").get("ret")).isEqualTo(false);
    }

    @Test
    void deviceFactorRulesRejectDuplicatesMissingFieldsAndUnknownIds() {
        assertThat(post("/sds/deviceFactor/add", factor(null, tag, "dup", "first")).get("code")).isEqualTo(0);
        // A second add with the same type and code is refused, and the first row's name is kept.
        Map<?, ?> dup = post("/sds/deviceFactor/add", factor(null, tag, "dup", "second"));
        assertThat(dup.get("code")).isNotEqualTo(0);
        assertThat(dup.get("msg")).isEqualTo("2||设备因子已存在");
        assertThat(jdbc.queryForObject("select name from device_factor where device_type = ? and factor_code = 'dup'",
                String.class, tag)).isEqualTo("first");

        // With a null name, the message starts with 1||.
        Map<?, ?> noName = post("/sds/deviceFactor/add", factor(null, tag, "noname", null));
        assertThat(noName.get("code")).isNotEqualTo(0);
        assertThat((String) noName.get("msg")).startsWith("1||");
        Map<String, Object> badType = factor(null, tag, "badtype", "bad type");
        badType.put("factorType", 9);
        // factorType 9 is refused. The count below shows that neither refused factor was stored.
        assertThat(post("/sds/deviceFactor/add", badType).get("msg")).isEqualTo("因子统计类型不合法");
        assertThat(jdbc.queryForObject("select count(*) from device_factor where device_type = ?", Integer.class, tag))
                .isEqualTo(1);

        // -1 matches no id.
        long unknown = -1L;
        assertThat(post("/sds/deviceFactor/update", factor(unknown, tag, "dup", "x")).get("msg")).isEqualTo("3||设备因子不存在");
        Map<?, ?> noId = post("/sds/deviceFactor/update", factor(null, tag, "dup", "x"));
        assertThat((String) noId.get("msg")).startsWith("1||");
        assertThat(post("/sds/deviceFactor/delete/" + unknown, null).get("msg")).isEqualTo("设备因子不存在。");
        assertThat(get("/sds/deviceFactor/getDeviceFactor?id=" + unknown).get("msg")).isEqualTo("设备因子不存在。");
        // getByPage is called without pageNo.
        assertThat(get("/sds/deviceFactor/getByPage?deviceType=" + tag).get("msg")).isEqualTo("页码不能为空");

        Map<String, Object> batch = Map.of("isContinueIfFailure", false,
                "deviceFactorList", List.of(factor(null, tag, "b1", "b"), factor(null, tag, "b1", "b")));
        // Two entries with the same type and code in one batch are refused with a message naming
        // the code, and b1 is not stored.
        assertThat(post("/sds/deviceFactor/addBatch", batch).get("msg")).isEqualTo("因子[b1]重复");
        assertThat(get("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + tag + "&factorCode=b1").get("ret")).isEqualTo(false);
        // the same code under two device types is no repeat
        Map<String, Object> twoTypes = Map.of("isContinueIfFailure", false,
                "deviceFactorList", List.of(factor(null, tag, "b2", "b"), factor(null, tag + "x", "b2", "b")));
        // Both entries are stored; the check for the second type confirms it.
        assertThat(post("/sds/deviceFactor/addBatch", twoTypes).get("code")).isEqualTo(0);
        assertThat(get("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + tag + "x&factorCode=b2").get("ret")).isEqualTo(true);
    }

    @Test
    void filteringConfigIsSavedOncePerDevice() {
        // Copied into a HashMap so fields can be changed and removed between posts.
        Map<String, Object> config = new java.util.HashMap<>(Map.of("deviceCode", tag, "filteringType", 0,
                "factorCodes", "temp,hum", "sourceRegionLow", 0.0, "sourceRegionHigh", 100.0));
        assertThat(post("/sds/deviceFactor/filteringConfig", config).get("code")).isEqualTo(0);
        config.put("factorCodes", "temp");
        // A second save for the same deviceCode leaves a single row holding the latest
        // factorCodes.
        assertThat(post("/sds/deviceFactor/filteringConfig", config).get("code")).isEqualTo(0);
        assertThat(jdbc.queryForList("select factor_codes from device_filtering_config where device_code = ?",
                String.class, tag)).containsExactly("temp");

        // Without filteringType, and then without deviceCode, each save is refused with its own
        // message.
        config.remove("filteringType");
        assertThat(post("/sds/deviceFactor/filteringConfig", config).get("msg")).isEqualTo("过滤器类型不能为空，0:中值过滤器");
        assertThat(post("/sds/deviceFactor/filteringConfig", Map.of("factorCodes", "t", "filteringType", 0)).get("msg"))
                .isEqualTo("设备编码不能为空");
    }

    @Test
    void statisticsSwitchesAreSavedAndDeleted() {
        // temp starts with enableStatistics false; hum and pm give no flag.
        Map<String, Object> temp = Map.of("deviceId", tag, "factorCode", "temp", "enableStatistics", false);
        Map<String, Object> hum = Map.of("deviceId", tag, "factorCode", "hum");
        Map<String, Object> pm = Map.of("deviceId", tag, "factorCode", "pm");
        assertThat(post("/sds/deviceFactor/statistics/saveBatch", List.of(temp, hum, pm)).get("code")).isEqualTo(0);
        // Saving temp again without the flag leaves it reading true below.
        assertThat(post("/sds/deviceFactor/statistics/save", Map.of("deviceId", tag, "factorCode", "temp")).get("code"))
                .isEqualTo(0);
        // delete takes one entry, deleteBatch a list.
        assertThat(post("/sds/deviceFactor/statistics/delete", hum).get("code")).isEqualTo(0);
        assertThat(post("/sds/deviceFactor/statistics/deleteBatch", List.of(pm)).get("code")).isEqualTo(0);

        // Only temp is left, with enable_statistics true.
        List<Map<String, Object>> rows = jdbc.queryForList(
                "select factor_code, enable_statistics from device_factor_statistics_config where device_id = ?", tag);
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).get("factor_code")).isEqualTo("temp");
        assertThat(rows.get(0).get("enable_statistics")).isEqualTo(true);
    }
}
