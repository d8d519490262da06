/*
 * Holds the settings bound under the "kafka" prefix: kafka.broker.list for the real-time producer,
 * kafka.tlog.* for the Flume file-channel worker, and kafka.history.* as a full Spring Boot
 * KafkaProperties for the history producer.
 */
package com.valdanix.sds.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "kafka")
public class SdsKafkaProperties {

    /**
     * Nested holders are created eagerly, so their getters return a usable object even when no
     * matching keys are configured.
     */
    private Broker broker = new Broker();
    private Tlog tlog = new Tlog();
    private KafkaProperties history = new KafkaProperties();

    public KafkaProperties getHistory() {
        return history;
    }

    public void setHistory(KafkaProperties history) {
        this.history = history;
    }

    public static class Broker {
        private String list;

        public String getList() {
            return list;
        }

        public void setList(String list) {
            this.list = list;
        }
    }

    /**
     * Unset values stay at their defaults: 0 for dataDirCount and linger, null for home.
     */
    public static class Tlog {
        private int dataDirCount;
        private String home;
        private long linger;

        public int getDataDirCount() {
            return dataDirCount;
        }

        public void setDataDirCount(int dataDirCount) {
            this.dataDirCount = dataDirCount;
        }

        public String getHome() {
            return home;
        }

        public void setHome(String home) {
            this.home = home;
        }

        public long getLinger() {
            return linger;
        }

        public void setLinger(long linger) {
            this.linger = linger;
        }
    }

    public Broker getBroker() {
        return broker;
    }

    public void setBroker(Broker broker) {
        this.broker = broker;
    }

    public Tlog getTlog() {
        return tlog;
    }

    public void setTlog(Tlog tlog) {
        this.tlog = tlog;
    }
}
