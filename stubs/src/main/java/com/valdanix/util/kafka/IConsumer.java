// Replacement of the maker's shared library interface com.valdanix.util.kafka.IConsumer, written from its callers in SDS.
package com.valdanix.util.kafka;

import com.valdanix.util.kafka.msg.IKafkaMsgListener;

import java.util.regex.Pattern;

/**
 * Consumes Kafka topics and hands each polled batch to a listener, which confirms it.
 */
public interface IConsumer {

    /**
     * Creates the underlying consumer.
     */
    void start() throws Exception;

    /**
     * Subscribes to the topics matching the pattern and starts polling on a thread of its own;
     * returns at once.
     */
    void subscribe(Pattern topicPattern, IKafkaMsgListener listener) throws Exception;

    /**
     * Stops polling and closes the consumer.
     */
    void stop();
}
