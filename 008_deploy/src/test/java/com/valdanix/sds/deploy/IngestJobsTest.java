/*
 * Drives the live ingest end to end. A factor is configured over REST once for the class; readings
 * sent as DAS messages on Kafka or posted to the HTTP routes are then awaited in the Mongo
 * device_data collection, the Redis device hashes and the captured console output. Each test uses
 * its own device id under one shared type and factor, so the tests don't read each other's
 * records. The await helper polls a lookup that returns null until its data shows up, which lets
 * the tests wait on asynchronous consumers without fixed sleeps.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The live ingest: DAS messages on Kafka, the median filter pass after the save and the HTTP
 * routes that publish to the DAS topic, ending in Mongo, Redis and the MPS/past-data services.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IngestJobsTest extends SdsTestBase {

    /** Device type (five characters, the head of every device id) with one configured factor. */
    private static final String TYPE = "HLING";
    /**
     * Only FACTOR is configured for the type; UNCONFIGURED stays unknown so the tests can check
     * that readings of it are dropped.
     */
    private static final String FACTOR = "hlt";
    private static final String UNCONFIGURED = "hlx";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * The per-class lifecycle lets this run once, non-static, with the injected Redis template.
     * The existence check fails the class early if the configuration was not stored.
     */
    @BeforeAll
    void configureFactorAndClearOwnKeys() {
        rest.postForObject("/sds/deviceFactor/add",
                Map.of("deviceType", TYPE, "factorCode", FACTOR, "name", "hl temperature", "factorType", 1), String.class);
        assertThat(rest.getForObject("/sds/deviceFactor/isExistDeviceFactor?deviceType=" + TYPE + "&factorCode=" + FACTOR,
                String.class)).contains("\"ret\":true");
        // Redis keeps each device's latest values across runs, so the hashes of the four test
        // devices and the filter window of device 004 are cleared before any reading is sent.
        for (String code : List.of("001", "002", "003", "004")) {
            redis.delete("dev:attr:" + TYPE + code);
        }
        redis.delete("sds:filterDeviceFactor:data:" + TYPE + "004:" + FACTOR);
    }

    @Test
    void kafkaMessageEndsInMongoRedisAndMps(CapturedOutput output) {
        String deviceId = TYPE + "001";
        long now = System.currentTimeMillis();
        long future = now + 9 * 3600 * 1000L;
        // Closing the producer at the end of the block sends any pending records before the waits
        // below start.
        try (KafkaProducer<String, String> producer = producer()) {
            // a reading more than 8 h ahead is dropped, then one with a configured and an unconfigured factor
            producer.send(new ProducerRecord<>("dms.device.data", "001", dasMessage("001", future, "{\"" + FACTOR + "\":\"99\"}")));
            producer.send(new ProducerRecord<>("dms.device.data", "001",
                    dasMessage("001", now, "{\"" + FACTOR + "\":\"21.5\",\"" + UNCONFIGURED + "\":\"3\"}")));
        }

        // The DAS message names the device by type and code apart, while the stored record uses
        // the joined id HLING001.
        Document stored = await(() -> record(deviceId, FACTOR, now));
        assertThat(stored.get("original_value")).isEqualTo("21.5");
        assertThat(stored.get("correct_value")).isEqualTo("21.5");
        // Neither the unconfigured factor nor the reading 9 h ahead, sent first on the same key,
        // may be stored.
        assertThat(mongoTemplate.find(deviceQuery(deviceId).addCriteria(Criteria.where("factor_code").is(UNCONFIGURED)),
                Document.class, "device_data")).isEmpty();
        assertThat(mongoTemplate.find(deviceQuery(deviceId).addCriteria(Criteria.where("create_datetime").is(future)),
                Document.class, "device_data")).isEmpty();

        String latest = (String) await(() -> redis.opsForHash().get("dev:attr:" + deviceId, FACTOR));
        assertThat(latest).contains("\"correctValue\":\"21.5\"").contains("\"createDatetime\":" + now);
        assertThat(redis.opsForHash().hasKey("dev:attr:" + deviceId, UNCONFIGURED)).isFalse();

        // the past-data call follows the MPS call on the same thread
        await(() -> output.getAll().contains("\"deviceCode\":\"001\",\"deviceType\":\"" + TYPE + "\",\"timestamp\":" + now) ? true : null);
        assertThat(output.getAll()).contains("IMpsApiService.putToQueue")
                .contains("{\"code\":\"" + FACTOR + "\",\"time\":" + now + ",\"value\":\"21.5\"}");
    }

    /**
     * Both routes answer with a Result whose code is 0 on success and 1 on failure. Each reading
     * then has to reach Mongo through the topic, and the second route's reading also the device
     * hash.
     */
    @Test
    void httpPostsReachTheTopicAndAreStored() {
        long now = System.currentTimeMillis();
        String acs = rest.postForObject("/sds/data/acs/receive",
                List.of(Map.of("deviceId", TYPE + "002", "code", FACTOR, "value", "30.1", "time", now)), String.class);
        assertThat(acs).contains("\"code\":0");
        Map<String, Object> reading = Map.of("deviceId", TYPE + "003", "deviceFactorCode", FACTOR,
                "deviceFactorValue", "40.2", "acquisitionDatetime", now);
        // This route wraps the readings in params, one entry per device with its own list.
        String old = rest.postForObject("/sds/deviceFactorData/addDeviceFactorsData",
                Map.of("params", List.of(Map.of("deviceCode", TYPE + "003", "deviceFactorDataList", List.of(reading)))), String.class);
        assertThat(old).contains("\"code\":0");

        assertThat(await(() -> record(TYPE + "002", FACTOR, now)).get("original_value")).isEqualTo("30.1");
        assertThat(await(() -> record(TYPE + "003", FACTOR, now)).get("original_value")).isEqualTo("40.2");
        assertThat((String) await(() -> redis.opsForHash().get("dev:attr:" + TYPE + "003", FACTOR))).contains("\"40.2\"");

        // empty bodies are refused with a failed Result
        assertThat(rest.postForObject("/sds/data/acs/receive", List.of(), String.class))
                .contains("\"code\":1").contains("dataList is empty");
        assertThat(rest.postForObject("/sds/deviceFactorData/addDeviceFactorsData", Map.of("params", List.of()), String.class))
                .contains("\"code\":1").contains("params is empty");
    }

    /**
     * Median filtering (type 0) is switched on for device 004, and three readings one second apart
     * a minute back are posted: 10, 100, 11. The middle one's corrected value should become the
     * median of the window: sorted 10, 11, 100, so 11.
     */
    @Test
    void spikeIsCorrectedByMedianFilter() {
        String deviceId = TYPE + "004";
        assertThat(rest.postForObject("/sds/deviceFactor/filteringConfig",
                Map.of("deviceCode", deviceId, "factorCodes", FACTOR, "filteringType", 0), String.class)).contains("\"code\":0");
        String window = "sds:filterDeviceFactor:data:" + deviceId + ":" + FACTOR;
        long t0 = System.currentTimeMillis() - 60_000L;
        String[] values = {"10", "100", "11"};
        for (int i = 0; i < values.length; i++) {
            long time = t0 + i * 1000L;
            rest.postForObject("/sds/data/acs/receive",
                    List.of(Map.of("deviceId", deviceId, "code", FACTOR, "value", values[i], "time", time)), String.class);
            // Waiting until the Redis window holds i + 1 entries keeps the three readings from
            // being filtered out of order; size is copied so the lambda can use it.
            long size = i + 1;
            await(() -> redis.opsForList().size(window) >= size ? true : null);
        }
        // The record of the spike can be found before the filter pass rewrites it, so the wait
        // goes on until its corrected value is 11.0. The first reading, with nothing before it,
        // keeps 10.
        Document spike = await(() -> {
            Document doc = record(deviceId, FACTOR, t0 + 1000L);
            return doc != null && "11.0".equals(doc.get("correct_value")) ? doc : null;
        });
        assertThat(spike.get("original_value")).isEqualTo("100");
        assertThat(record(deviceId, FACTOR, t0).get("correct_value")).isEqualTo("10");
    }

    /**
     * params is spliced in as raw JSON object text, not quoted.
     */
    private static String dasMessage(String code, long time, String params) {
        return "{\"msgType\":\"DeviceData\",\"msg\":{\"sourceDeviceType\":\"" + TYPE + "\",\"sourceDeviceId\":\"" + code
                + "\",\"timestamp\":" + time + ",\"params\":" + params + "}}";
    }

    private static KafkaProducer<String, String> producer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        return new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    private Query deviceQuery(String deviceId) {
        return Query.query(Criteria.where("device_id").is(deviceId));
    }

    /**
     * Matches device, factor and exact acquisition time in device_data. It returns null when no
     * such record exists yet, which await takes as not ready.
     */
    private Document record(String deviceId, String factor, long time) {
        return mongoTemplate.findOne(deviceQuery(deviceId).addCriteria(Criteria.where("factor_code").is(factor))
                .addCriteria(Criteria.where("create_datetime").is(time)), Document.class, "device_data");
    }

    /** Polls until the supplier gives a value, for at most 20 s. */
    private static <T> T await(Supplier<T> supplier) {
        // The supplier is asked before the deadline is checked, so a value that shows up on the
        // last try still counts. Between tries it sleeps 200 ms, and an interrupt ends the wait
        // with an IllegalStateException.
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
