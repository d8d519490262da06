// Replacement of the maker's shared library interface com.valdanix.util.kafka.consumer.IConsumerConfig, written from its callers in SDS.
package com.valdanix.util.kafka.consumer;

import java.util.Map;

/**
 * Kafka consumer settings, by the standard consumer config names.
 */
public interface IConsumerConfig extends Map<String, Object> {
}
