package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.lock.RedisLock;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import standin.MpsApiStandIn;
import standin.PastDataApiStandIn;

/**
 * Repush: a device's stored history read back page by page and sent to the MPS and past-data
 * services, under the Redis lock repush_key.
 */
class RepushJobsTest extends SdsTestBase {

    /**
     * This is the current time modulo 10^8, a suffix of at most eight digits that changes between
     * runs. The past-data check expects this suffix as deviceCode, split from the five-letter
     * prefix.
     */
    private static final String RUN = String.valueOf(System.currentTimeMillis() % 100_000_000L);

    /**
     * Floors now to a whole minute, then goes back one hour. For example, 10:17:42.500 becomes
     * 09:17:00.000. Every stored time is BASE plus an offset.
     */
    private static final long BASE = System.currentTimeMillis() / 60_000L * 60_000L - 3_600_000L;

    @Autowired
    private IMongoFactorDataSaveRepository saveRepository;

    @Autowired
    private RedisLock lock;

    @Autowired
    private StringRedisTemplate redis;

    /**
     * JUnit builds a new instance per test method, so each test starts with empty lists.
     */
    private final ListAppender<ILoggingEvent> mps = new ListAppender<>();

    private final ListAppender<ILoggingEvent> past = new ListAppender<>();

    @BeforeEach
    void listen() {
        // A Logback appender drops events until it is started.
        mps.start();
        past.start();
        ((Logger) LoggerFactory.getLogger(MpsApiStandIn.class)).addAppender(mps);
        ((Logger) LoggerFactory.getLogger(PastDataApiStandIn.class)).addAppender(past);
    }

    @AfterEach
    void stopListening() {
        ((Logger) LoggerFactory.getLogger(MpsApiStandIn.class)).detachAppender(mps);
        ((Logger) LoggerFactory.getLogger(PastDataApiStandIn.class)).detachAppender(past);
    }

    @Test
    void repushSendsEachTimeOfTheWindowToMpsAndPastData() {
        String deviceId = "HQRPA" + RUN;
        // Three times per code, at BASE, +60 s and +120 s, lie inside the window [BASE, BASE + 300
        // s]. The extra row at +600 s lies outside it, so three messages are expected, each
        // carrying both codes.
        store(deviceId, 3, "t", "h");
        storeAt(deviceId, BASE + 600_000L, "t");

        Map<?, ?> body = rest.getForObject("/sds/repush/rePushByDeviceId?deviceId={d}&startTime={s}&endTime={e}",
                Map.class, deviceId, BASE, BASE + 300_000L);

        assertThat(body.get("code")).isEqualTo(0);
        List<String> sent = messages(mps, "\"deviceId\":\"" + deviceId + "\"");
        assertThat(sent).hasSize(3);
        assertThat(sent.get(0)).contains("\"time\":" + BASE).contains("\"code\":\"t\"").contains("\"code\":\"h\"");
        // Messages come in time order: the third one is at BASE + 120,000 ms.
        assertThat(sent.get(2)).contains("\"time\":" + (BASE + 120_000L));
        assertThat(messages(past, "\"deviceCode\":\"" + RUN + "\"", "\"deviceType\":\"HQRPA\"")).hasSize(3);
    }

    @Test
    void repushWhileTheLockIsHeldIsRefusedAndKeepsTheLock() {
        String deviceId = "HQRPB" + RUN;
        store(deviceId, 2, "t");
        Map<String, Object> batch = Map.of("deviceIdList", List.of(deviceId), "startTime", BASE, "endTime", BASE + 300_000L);

        // Holding the key here makes the service's own attempt to lock fail.
        assertThat(lock.tryLock("repush_key")).isTrue();
        try {
            Map<?, ?> single = rest.getForObject("/sds/repush/rePushByDeviceId?deviceId={d}&startTime={s}&endTime={e}",
                    Map.class, deviceId, BASE, BASE + 300_000L);
            Map<?, ?> many = rest.postForObject("/sds/repush/publishDataBatch", batch, Map.class);
            assertThat(single.get("code")).isEqualTo(1);
            assertThat(single.get("msg")).isEqualTo("rePush have task running !");
            assertThat(many.get("code")).isEqualTo(1);
            // A refused call must leave the holder's key in place.
            assertThat(redis.hasKey("repush_key")).isTrue();
        } finally {
            lock.release("repush_key");
        }
        assertThat(messages(mps, "\"deviceId\":\"" + deviceId + "\"")).isEmpty();

        // Once the lock is released the same batch succeeds, and the service removes the key when
        // it finishes.
        assertThat(rest.postForObject("/sds/repush/publishDataBatch", batch, Map.class).get("code")).isEqualTo(0);
        assertThat(messages(mps, "\"deviceId\":\"" + deviceId + "\"")).hasSize(2);
        assertThat(redis.hasKey("repush_key")).isFalse();

        // a lock taken over by another client after it expired stays with that client
        assertThat(lock.tryLock("repush_key")).isTrue();
        // Overwrites the value with a different owner part and an expiry one minute ahead, so this
        // client's release must not delete it. The delete afterwards cleans up for later tests.
        redis.opsForValue().set("repush_key", "other;" + (System.currentTimeMillis() + 60_000L));
        lock.release("repush_key");
        assertThat(redis.hasKey("repush_key")).isTrue();
        redis.delete("repush_key");
    }

    @Test
    void repushReadsEveryPageOfLongHistory() {
        String deviceId = "HQRPC" + RUN;
        // 2001 times exceed 100, so the step is 1 s. The last time, BASE + 2,000,000 ms, is still
        // inside the 3,000,000 ms window, so all 2001 must come back.
        store(deviceId, 2001, "t", "h");

        Map<?, ?> body = rest.getForObject("/sds/repush/rePushByDeviceId?deviceId={d}&startTime={s}&endTime={e}",
                Map.class, deviceId, BASE, BASE + 3_000_000L);

        assertThat(body.get("code")).isEqualTo(0);
        List<String> sent = messages(mps, "\"deviceId\":\"" + deviceId + "\"");
        assertThat(sent).hasSize(2001);
        // Index 2000 is the last message, in time order.
        assertThat(sent.get(2000)).contains("\"time\":" + (BASE + 2000 * 1000L)).contains("\"code\":\"h\"");
    }

    /** Stores the given factors at times BASE, BASE + 60 s, ... (or at one time). */
    private void store(String deviceId, int times, String... codes) {
        List<CorrectDeviceFactorValueTimeDto> rows = new ArrayList<>();
        // The 1 s step keeps long series short. With a 60 s step, 2001 times would span about 33
        // hours, far past the present, since BASE is only an hour back.
        long step = times > 100 ? 1000L : 60_000L;
        for (int i = 0; i < times; i++) {
            for (String code : codes) {
                rows.add(new CorrectDeviceFactorValueTimeDto(deviceId, BASE + i * step, code, null, i, i));
            }
        }
        saveRepository.saveCorrectValue(rows);
    }

    private void storeAt(String deviceId, long time, String code) {
        saveRepository.saveCorrectValue(List.of(new CorrectDeviceFactorValueTimeDto(deviceId, time, code, null, 1, 1)));
    }

    private static List<String> messages(ListAppender<ILoggingEvent> appender, String... parts) {
        List<ILoggingEvent> events;
        // AppenderBase.doAppend synchronizes on the appender, so copying the list under the same
        // monitor avoids reading it while a service thread appends.
        synchronized (appender) {
            events = new ArrayList<>(appender.list);
        }
        List<String> found = new ArrayList<>();
        for (ILoggingEvent event : events) {
            // A message is kept only when it contains every given part; with no parts, every
            // message matches.
            if (List.of(parts).stream().allMatch(event.getFormattedMessage()::contains)) {
                found.add(event.getFormattedMessage());
            }
        }
        return found;
    }
}
