// Replacement of the maker's shared library interface com.valdanix.util.kafka.msg.IKafkaMsgListener, written from its callers in SDS.
package com.valdanix.util.kafka.msg;

import org.apache.kafka.clients.consumer.ConsumerRecords;

/**
 * Receives the batches polled by an {@link com.valdanix.util.kafka.IConsumer}.
 */
public interface IKafkaMsgListener {

    /**
     * Processes one batch. True confirms it (its offsets are committed); false has it delivered
     * again.
     */
    boolean onProcessAndConfirm(ConsumerRecords<String, String> records);

    /**
     * Told of an error while polling, processing or committing; polling goes on afterwards.
     */
    void onFaild(Throwable e);
}
