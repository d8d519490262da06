/*
 * Holds the settings bound under the kafka prefix. kafka.broker.list feeds the real-time producer,
 * kafka.tlog.* feeds the file-channel worker, and kafka.history.* is a full Spring Boot
 * KafkaProperties block for the history producer.
 */
package com.valdanix.sds.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "kafka")
public class SdsKafkaProperties {

	private Broker broker;
	private Tlog tlog;
	private KafkaProperties history;

	public KafkaProperties getHistory() {
		return history;
	}

	public void setHistory(final KafkaProperties history) {
		this.history = history;
	}

	/**
	 * The nested objects are created up front, so the getters return an object even when a block
	 * is missing from configuration; only a setter given null changes that.
	 */
	public SdsKafkaProperties() {
		broker = new Broker();
		tlog = new Tlog();
		history = new KafkaProperties();
	}

	public Broker getBroker() {
		return broker;
	}

	public void setBroker(final Broker broker) {
		this.broker = broker;
	}

	public Tlog getTlog() {
		return tlog;
	}

	public void setTlog(final Tlog tlog) {
		this.tlog = tlog;
	}

	public static class Broker {
		private String list;

		public String getList() {
			return list;
		}

		public void setList(final String list) {
			this.list = list;
		}
	}

	public static class Tlog {

		private int dataDirCount;
		private String home;
		private long linger;
		/**
		 * When unset, bufferSize stays 60 and enable stays true, while dataDirCount and linger
		 * default to 0 and home to null.
		 */
		private int bufferSize = 60;
		private boolean enable = true;

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(final boolean enable) {
			this.enable = enable;
		}

		public int getDataDirCount() {
			return dataDirCount;
		}

		public void setDataDirCount(final int dataDirCount) {
			this.dataDirCount = dataDirCount;
		}

		public String getHome() {
			return home;
		}

		public void setHome(final String home) {
			this.home = home;
		}

		public long getLinger() {
			return linger;
		}

		public void setLinger(final long linger) {
			this.linger = linger;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public void setBufferSize(final int bufferSize) {
			this.bufferSize = bufferSize;
		}
	}
}
