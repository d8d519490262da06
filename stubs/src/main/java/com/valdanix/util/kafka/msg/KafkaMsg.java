// Replacement of the maker's shared library class com.valdanix.util.kafka.msg.KafkaMsg, written from its callers in SDS.
package com.valdanix.util.kafka.msg;

import com.alibaba.fastjson.JSON;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A Kafka message: topic, key, and as value the fastjson JSON of the data object.
 */
public class KafkaMsg {

    private String topic;

    private String key;

    private String value;

    public KafkaMsg() {
    }

    public KafkaMsg(String topic, String key, String value) {
        this.topic = topic;
        this.key = key;
        this.value = value;
    }

    /**
     * A message carrying {@code data} as JSON.
     */
    public static KafkaMsg buildMsg(String topic, String key, Object data) {
        return new KafkaMsg(topic, key, JSON.toJSONString(data));
    }

    /**
     * The message received in a record.
     */
    public static KafkaMsg recordToMsg(ConsumerRecord<String, String> record) {
        return new KafkaMsg(record.topic(), record.key(), record.value());
    }

    /**
     * The value parsed from JSON into {@code clazz}.
     */
    public <T> T getPojo(Class<T> clazz) {
        return value == null ? null : JSON.parseObject(value, clazz);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "KafkaMsg{topic=" + topic + ", key=" + key + ", value=" + value + "}";
    }
}
