/*
 * Checks three ways SDS catches up on data, against live Kafka, Redis and Mongo on their default
 * local ports: the supply-transport replay of a time window, the re-consumer of the hqre.* topics,
 * and the copy of Redis real-time values into Mongo. The static block writes the inputs that must
 * exist when SDS starts, and the test properties give this context its own consumer groups, one
 * record per restore poll, and the re-consumer and Redis-to-Mongo switches. Each test then
 * triggers a job or waits for one through HTTP, JDBC, Mongo or the dispatcher's log, polling with
 * await. The context is closed after the class, so its consumers stop with it.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.fastjson.JSON;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.valdanix.sds.consumer.DeviceDataDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * Jobs that bring back data SDS missed: the supply-transport replay of a past window of the dms.*
 * topics, the re-consumer of its own topics, and the copy of Redis real-time values into Mongo at
 * start. The Kafka records, Redis hashes and Mongo documents they start from are written before
 * SDS starts.
 */
@TestPropertySource(properties = {
        "dubbo.protocol.port=20898",
        "sds.kafka.consumer.groupId=hq-replay",
        "sds.kafka.consumer.topics=dms\\.device\\.data",
        "sds.data.restore.kafka.consumer.groupId=hq-restore",
        "sds.data.restore.kafka.consumer.max-poll-records=1",
        "sds.kafka.reconsumer.havingValue=true",
        "sds.kafka.reconsumer.groupId=hq-reconsumer",
        "sds.kafka.reconsumer.patternTopics=hqre\\..*",
        "sds.data.redis2Mongo.enabled=true",
        "kafka.tlog.home=${java.io.tmpdir}/sdslog-hq-replay"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class DataReplayJobsTest extends SdsTestBase {

    // Suffix shared by every device id and used as the Kafka key. The remainder of the epoch
    // milliseconds keeps up to eight digits that change from run to run, so rows left by earlier
    // runs in the same stores don't match. The stored device id is checked as the type followed by
    // this value, e.g. HQRST12345678.
    private static final String RUN = String.valueOf(System.currentTimeMillis() % 100_000_000L);

    /** Start of the replayed window, an hour ago; the window is [BASE, BASE + 60 s]. */
    private static final long BASE = System.currentTimeMillis() / 1000L * 1000L - 3_600_000L;

    // Starts with dms. like the replayed topics but does not match this context's live pattern
    // dms\.device\.data, so within this context only the replay reads it.
    private static final String RESTORE_TOPIC = "dms.hq.restore";

    // Matches the re-consumer's pattern hqre\..*; it is created in the static block, before SDS
    // subscribes.
    private static final String RECONSUME_TOPIC = "hqre.data";

    // Two minutes ago, which is well past the end of the replay window. It is also the time of
    // both Redis values; device b's Mongo value is one second older.
    private static final long CACHED = System.currentTimeMillis() - 120_000L;

    static {
        // Runs once at class load, before the Spring context of this class is built, so the replay
        // and the Redis-to-Mongo copy find their input when SDS starts. Any failure aborts class
        // initialisation through the IllegalStateException below.
        try (AdminClient admin = AdminClient.create(Map.of("bootstrap.servers", "127.0.0.1:9092"));
             KafkaProducer<String, String> producer = producer()) {
            // One partition and replication 1 fit a single local broker; all().get() blocks until
            // the topic exists.
            admin.createTopics(List.of(new NewTopic(RECONSUME_TOPIC, 1, (short) 1))).all().get();
            // before, at the start, inside, at the end of and after the window
            for (long offset : new long[] {-60_000L, 0L, 30_000L, 60_000L, 120_000L}) {
                // A null partition lets the producer choose. The record timestamp equals the
                // message timestamp, BASE + offset, and get() makes each send complete before the
                // next. The test expects 0, 30 s and 60 s to be replayed, so both window ends
                // count, while -60 s and +120 s fall outside.
                producer.send(new ProducerRecord<>(RESTORE_TOPIC, null, BASE + offset, RUN,
                        dasMessage("HQRST", BASE + offset, "{\"t\":\"" + offset + "\"}"))).get();
            }
            // another dms topic already past the window (one record per poll lets either come first)
            producer.send(new ProducerRecord<>("dms.device.data", RUN, dasMessage("HQRSX", CACHED, "{\"t\":\"1\"}"))).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // device a has its real-time value only in Redis, device b in Redis and in Mongo
        LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // The factory must be initialised with afterPropertiesSet before the template can open
        // connections; destroy below closes it.
        factory.afterPropertiesSet();
        StringRedisTemplate redis = new StringRedisTemplate(factory);
        // Field t of hash dev:attr:<id>, the same key form that
        // CentralCacheKeyUtil.getDeviceAttributeInfoKey builds, holds JSON with correctValue and
        // createDatetime. Device a has this value nowhere else.
        redis.opsForHash().put("dev:attr:HQRTM" + RUN + "a", "t", "{\"correctValue\":\"7.5\",\"createDatetime\":" + CACHED + "}");
        redis.opsForHash().put("dev:attr:HQRTM" + RUN + "b", "t", "{\"correctValue\":\"8.5\",\"createDatetime\":" + CACHED + "}");
        factory.destroy();
        try (MongoClient mongo = MongoClients.create("mongodb://127.0.0.1:27017")) {
            // Device b already has a real-time document in sds.sdsRealTimeData with value 1.0, one
            // second before CACHED, although its Redis value is newer.
            mongo.getDatabase("sds").getCollection("sdsRealTimeData").insertOne(new Document("_id", "HQRTM" + RUN + "b")
                    .append("factors", new Document("t", new Document("time", CACHED - 1000L).append("value", "1.0"))));
        }
    }

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void supplyTransportReplaysExactlyItsWindowAndEndsFinished() {
        // the live consumer of a default context in this JVM may store these records too: the
        // replay is told apart by the threads of the restore worker
        ListAppender<ILoggingEvent> dispatched = new ListAppender<>();
        // Collects every event of DeviceDataDispatcher's logger in its list. It must be started,
        // because an unstarted appender drops events.
        dispatched.start();
        // The cast to logback's Logger is needed to attach an appender; the SLF4J interface has no
        // such method.
        Logger dispatcher = (Logger) LoggerFactory.getLogger(DeviceDataDispatcher.class);
        dispatcher.addAppender(dispatched);
        try {
            // Defines factor t for device type HQRST before the replay; the reply is not checked.
            rest.postForObject("/sds/deviceFactor/add", Map.of("deviceType", "HQRST", "factorCode", "t", "name", "t", "factorType", 1), String.class);

            // Window [BASE, BASE + 60 s]. Status 0 in the reply is the job's state when it is
            // created; the await below waits for status 1 in its table row.
            Map<?, ?> added = rest.postForObject("/sds/addSupplyTransport", Map.of("startTime", BASE, "endTime", BASE + 60_000L), Map.class);
            // Without endTime the request is refused with code 1.
            Map<?, ?> refused = rest.postForObject("/sds/addSupplyTransport", Map.of("startTime", BASE), Map.class);

            assertThat(added.get("code")).isEqualTo(0);
            assertThat(((Map<?, ?>) added.get("ret")).get("status")).isEqualTo(0);
            assertThat(refused.get("code")).isEqualTo(1);
            Number id = (Number) ((Map<?, ?>) added.get("ret")).get("id");
            // Waits up to 120 s for the job's row in supplementary_transmission to reach status 1.
            // The supplier returns null until then, so await keeps polling.
            await(() -> Integer.valueOf(1).equals(jdbcTemplate.queryForObject(
                    "select status from supplementary_transmission where id = ?", Integer.class, id.longValue())) ? true : null, 120);
            List<Long> replayed = await(() -> {
                List<ILoggingEvent> events;
                // AppenderBase appends while holding the appender's own lock, so copying inside
                // synchronized(dispatched) keeps the list from changing during the copy.
                synchronized (dispatched) {
                    events = new ArrayList<>(dispatched.list);
                }
                // Only events logged on dataRestoreWorker threads that mention HQRST count. For
                // each one, the JSON after the first '{' of the message is parsed and
                // msg.timestamp is taken; the times are then sorted.
                List<Long> times = events.stream()
                        .filter(e -> e.getThreadName().startsWith("dataRestoreWorker") && e.getFormattedMessage().contains("HQRST"))
                        .map(e -> JSON.parseObject(e.getFormattedMessage().substring(e.getFormattedMessage().indexOf('{')))
                                .getJSONObject("msg").getLong("timestamp"))
                        .sorted().collect(Collectors.toList());
                // Waits for at least three times. containsExactly below also fails if a fourth was
                // logged, e.g. BASE - 60 s, or if one was logged twice.
                return times.size() >= 3 ? times : null;
            }, 20);
            assertThat(replayed).containsExactly(BASE, BASE + 30_000L, BASE + 60_000L);
            // Uses contains, not containsExactly, because a live consumer of another context may
            // store further times for the same device.
            assertThat(await(() -> storedTimes("HQRST" + RUN).size() >= 3 ? storedTimes("HQRST" + RUN) : null, 20))
                    .contains(BASE, BASE + 30_000L, BASE + 60_000L);
        } finally {
            // Detached in finally so the appender stops collecting before later tests run in the
            // same JVM.
            dispatcher.detachAppender(dispatched);
        }
    }

    @Test
    void reConsumerStoresRecordsOfItsTopics() throws Exception {
        // Defines factor t for HQREC first. The record is sent only after the context is up, to
        // the topic created in the static block.
        rest.postForObject("/sds/deviceFactor/add", Map.of("deviceType", "HQREC", "factorCode", "t", "name", "t", "factorType", 1), String.class);
        long now = System.currentTimeMillis();
        try (KafkaProducer<String, String> producer = producer()) {
            producer.send(new ProducerRecord<>(RECONSUME_TOPIC, RUN, dasMessage("HQREC", now, "{\"t\":\"5\"}"))).get();
        }

        // Exactly one stored time, equal to the message timestamp now, shows the record was stored
        // once.
        assertThat(await(() -> storedTimes("HQREC" + RUN).isEmpty() ? null : storedTimes("HQREC" + RUN), 30)).containsExactly(now);
    }

    @Test
    void realtimeValuesOnlyInRedisAreCopiedToMongoAtStart() {
        // Asks for both devices on one page of ten.
        Map<?, ?> body = rest.postForObject("/sds/deviceFactorData/getPageRealTimeDataBatch",
                Map.of("deviceIds", List.of("HQRTM" + RUN + "a", "HQRTM" + RUN + "b"), "pageIndex", 0, "pageSize", 10), Map.class);

        List<?> items = (List<?>) ((Map<?, ?>) body.get("ret")).get("items");
        Map<Object, Object> values = new HashMap<>();
        // Maps each item's deviceId to its factorsReal.t.value.
        items.stream().map(Map.class::cast).forEach(item -> values.put(item.get("deviceId"),
                ((Map<?, ?>) ((Map<?, ?>) item.get("factorsReal")).get("t")).get("value")));
        // Device a's value came from Redis (7.5). Device b keeps Mongo's 1.0 rather than Redis's
        // newer 8.5.
        assertThat(values).containsEntry("HQRTM" + RUN + "a", "7.5").containsEntry("HQRTM" + RUN + "b", "1.0");
    }

    private List<Long> storedTimes(String deviceId) {
        // Reads the device_data collection as raw Documents and returns create_datetime for every
        // row of the device, ascending; the list is empty when there are none.
        return mongoTemplate.find(Query.query(Criteria.where("device_id").is(deviceId)), Document.class, "device_data")
                .stream().map(d -> d.getLong("create_datetime")).sorted().collect(Collectors.toList());
    }

    private static String dasMessage(String type, long time, String params) {
        // params is inserted unquoted, so it must already be valid JSON. sourceDeviceId is always
        // RUN, so the devices of these tests differ by type only.
        return "{\"msgType\":\"DeviceData\",\"msg\":{\"sourceDeviceType\":\"" + type + "\",\"sourceDeviceId\":\"" + RUN
                + "\",\"timestamp\":" + time + ",\"params\":" + params + "}}";
    }

    private static KafkaProducer<String, String> producer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        return new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    // Calls the supplier every 300 ms until it returns non-null, then returns that value. The
    // deadline is checked only after a null, so a call that succeeds late still passes. seconds *
    // 1000L is computed in long. Example: 20 s allows about 67 polls.
    private static <T> T await(Supplier<T> supplier, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            // Fails the test with "waited N s" once the deadline has passed.
            assertThat(System.currentTimeMillis()).as("waited %d s", seconds).isLessThan(deadline);
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
