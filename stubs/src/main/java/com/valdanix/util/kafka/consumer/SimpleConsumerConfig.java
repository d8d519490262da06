// Replacement of the maker's shared library class com.valdanix.util.kafka.consumer.SimpleConsumerConfig, written from its callers in SDS.
package com.valdanix.util.kafka.consumer;

import java.util.HashMap;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Kafka consumer settings with String keys and values and offsets committed only on confirmation.
 */
public class SimpleConsumerConfig extends HashMap<String, Object> implements IConsumerConfig {

    private static final long serialVersionUID = 1L;

    /**
     * @param bootstrapServers brokers, comma separated
     * @param clientId         client id; left unset when null
     * @param groupId          consumer group
     */
    public SimpleConsumerConfig(String bootstrapServers, String clientId, String groupId) {
        put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        if (clientId != null) {
            put(ConsumerConfig.CLIENT_ID_CONFIG, clientId);
        }
        put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    }
}
