// Replacement of the maker's shared library class com.valdanix.util.kafka.producer.SimpleProducerConfig, written from its callers in SDS.
package com.valdanix.util.kafka.producer;

import java.util.HashMap;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka producer settings (the standard producer config names), with String keys and values by
 * default.
 */
public class SimpleProducerConfig extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * @param bootstrapServers brokers, comma separated
     * @param clientId         client id; left unset when null
     */
    public SimpleProducerConfig(String bootstrapServers, String clientId) {
        put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        if (clientId != null) {
            put(ProducerConfig.CLIENT_ID_CONFIG, clientId);
        }
        put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    }
}
