// Replacement of the maker's shared library interface com.valdanix.util.kafka.IProducer, written from its callers in SDS.
package com.valdanix.util.kafka;

import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Sends messages to Kafka.
 */
public interface IProducer {

    /**
     * Sends the message; the future completes when the broker has acknowledged it.
     */
    Future<RecordMetadata> send(KafkaMsg msg);
}
