/*
 * Re-consumes records and passes each record's topic and value to the shared DeviceDataDispatcher,
 * the same path that SdsConsumer's batches take.
 */
package com.valdanix.sds.consumer;

import com.valdanix.device.data.reconsume.config.KafkaReConsumeProperties;
import com.valdanix.device.data.reconsume.consumer.AbstractDataConsumer;

import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.factory.annotation.Autowired;

public class DataReConsumer extends AbstractDataConsumer {

    @Autowired
    private DeviceDataDispatcher dispatcher;

    public DataReConsumer(KafkaReConsumeProperties reConsumeProperties, Pattern basePattern) {
        super(reConsumeProperties, basePattern);
    }

    @Override
    public void handleMessage(ConsumerRecord<String, String> record) {
        // The dispatcher is field-injected, so it is null until Spring wires it; an exception from
        // the dispatcher propagates to the base class.
        dispatcher.handleMessage(record.topic(), record.value());
    }
}
