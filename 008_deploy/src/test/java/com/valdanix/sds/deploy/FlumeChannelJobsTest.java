/*
 * Puts one batch holding a reading of today and one of yesterday on the tlog worker's channel
 * while a Kafka consumer watches the real-time and history topics. It then polls until a record
 * keyed by the run's device code turns up on each topic. The real-time record must carry both
 * readings in the order they were put, and the history record only yesterday's time.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.HistoryDeviceFactorData;
import com.valdanix.sds.util.FlumeFileChannelWorker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The disk channel of the tlog worker: what is put on it goes to the real-time topic, and a reading
 * of an earlier day also to the history topic.
 */
class FlumeChannelJobsTest extends SdsTestBase {

    @Autowired
    private FlumeFileChannelWorker worker;

    @Test
    void putDataReachesTheRealTimeTopicAndEarlierDaysTheHistoryTopic() {
        // A device code new to each run keys the records to look for, since the consumer reads the
        // topics from their start and records of older runs are still there.
        String device = "HSFLM" + System.currentTimeMillis();
        // Yesterday here is exactly 24 h earlier: 86,400,000 ms before now.
        long now = System.currentTimeMillis(), yesterday = now - 86_400_000L;
        DeviceFactorsData data = new DeviceFactorsData();
        data.setDeviceCode(device);
        // today's reading first: by the time the history message of yesterday's is seen, today's would be too
        data.setDeviceFactorDataList(List.of(new DeviceFactorData(device, "temp", "21.5", now),
                new DeviceFactorData(device, "hum", "40", yesterday)));

        // Using the device code as group id gives a group with no committed offsets, so earliest
        // applies and records written before partition assignment are still read. The short
        // metadata age makes the consumer pick up a topic soon after it first exists.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "127.0.0.1:9092",
                "group.id", device, "auto.offset.reset", "earliest", "metadata.max.age.ms", 1000),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("SDS_REAL_TIME_DATA", "SDS_HISTORY_TIME_DATA"));
            worker.put(List.of(data));

            List<ConsumerRecord<String, String>> realTime = new ArrayList<>(), history = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 30_000;
            // The loop stops once each list has at least one record; the assertion fails the test
            // after 30 s.
            while (realTime.isEmpty() || history.isEmpty()) {
                assertThat(System.currentTimeMillis()).as("waited 30 s for the topics").isLessThan(deadline);
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (device.equals(record.key())) {
                        (record.topic().equals("SDS_REAL_TIME_DATA") ? realTime : history).add(record);
                    }
                }
            }
            DeviceFactorsData sent = JSON.parseObject(realTime.get(0).value(), DeviceFactorsData.class);
            assertThat(sent.getDeviceFactorDataList()).extracting(d -> d.getDeviceFactorCode() + "=" + d.getDeviceFactorValue()
                    + "@" + d.getAcquisitionDatetime()).containsExactly("temp=21.5@" + now, "hum=40@" + yesterday);
            // Every history record gathered so far must carry yesterday's time, and there must be
            // exactly one.
            assertThat(history).extracting(r -> JSON.parseObject(r.value(), HistoryDeviceFactorData.class).getDatetime())
                    .containsExactly(yesterday);
        }
    }
}
