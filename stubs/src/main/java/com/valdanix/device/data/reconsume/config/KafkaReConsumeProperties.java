// Replacement of the maker's shared library class com.valdanix.device.data.reconsume.config.KafkaReConsumeProperties, written from its callers in SDS.
package com.valdanix.device.data.reconsume.config;

/**
 * Settings of a Kafka re-consumer: where to connect, under which group, and from which time to
 * read the subscribed topics again.
 */
public class KafkaReConsumeProperties {

    /** Brokers, comma separated, e.g. "127.0.0.1:9092". */
    private String bootstrapServers;

    /** Consumer group; a group of its own lets the re-consumer read apart from the regular consumer. */
    private String groupId;

    /** Client id; optional. */
    private String clientId;

    /**
     * Epoch milliseconds from which each assigned partition is read again; when null the group's
     * committed offsets (or the earliest offset for a new group) decide.
     */
    private Long startTime;

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
