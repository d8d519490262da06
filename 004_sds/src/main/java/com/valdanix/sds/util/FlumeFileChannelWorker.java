/*
 * Buffers device factor batches in a Flume file channel on local disk and forwards them to Kafka
 * from one background thread. The constructor lays out checkpoint, backup and numbered data
 * directories under a base directory and configures the channel. start() opens the channel and
 * runs run() on a new thread. put() writes each item as a UTF-8 JSON event in one transaction.
 * run() takes one event per transaction, publishes it as real-time data and, for factors acquired
 * before today, as history records; it commits when the real-time send succeeds and rolls back
 * otherwise, so the event is taken again.
 */
package com.valdanix.sds.util;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdanix.sds.constant.SdsTopic;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.HistoryDeviceFactorData;
import com.valdanix.util.kafka.msg.KafkaMsg;
import com.valdanix.util.kafka.producer.SimpleProcuder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.file.FileChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

public class FlumeFileChannelWorker implements SmartLifecycle, Runnable {

	/**
	 * Number of data directories, named data1 to dataN; a zero or negative constructor argument
	 * becomes 3.
	 */
	private final int dataDirCount;
	private FileChannel channel;
	private File baseDir;
	private File checkpointDir;
	private File[] dataDirs;
	private String dataDir;
	private File backupDir;
	private File uncompressedBackupCheckpoint;
	private File compressedBackupCheckpoint;
	private SimpleProcuder realTimeProducer;
	private SimpleProcuder historyProducer;
	/**
	 * Milliseconds run() sleeps after a take finds nothing; zero or less means it polls again at
	 * once.
	 */
	private long tlogLinger;

	/**
	 * run() waits on each submitted task before its next take, so at most one task from this
	 * worker is in flight at a time.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(20);

	private final static Logger logger = LoggerFactory.getLogger(FlumeFileChannelWorker.class);

	public FlumeFileChannelWorker(int dataDirCount, String tlogHome, long tlogLinger, SimpleProcuder realTimeProducer, SimpleProcuder historyProducer) {
		this.dataDirCount = dataDirCount <= 0 ? 3 : dataDirCount;
		this.realTimeProducer = realTimeProducer;
		this.historyProducer = historyProducer;
		this.tlogLinger = tlogLinger;

		setup(tlogHome);
	}

	private void setup(String tlogHome) {
		if (Strings.isNullOrEmpty(tlogHome)) {
			baseDir = new File(new File(System.getProperty("java.io.tmpdir")), "sdslog");
		} else {
			baseDir = new File(tlogHome);
		}

		// mkdir returns true only when it creates the directory now, so this message appears only
		// on first use.
		boolean mkdir = baseDir.mkdir();
		if (mkdir) {
			logger.info("No tlog home directory exists, create a new directory");
		}

		checkpointDir = new File(baseDir, "chkpt");
		backupDir = new File(baseDir, "backup");
		uncompressedBackupCheckpoint = new File(backupDir, "checkpoint");
		compressedBackupCheckpoint = new File(backupDir, "checkpoint.snappy");

		// Each directory must exist afterwards, newly made or already there; otherwise the
		// assertion throws an AssertionError and construction fails.
		Assert.assertTrue(checkpointDir.mkdirs() || checkpointDir.isDirectory());
		Assert.assertTrue(backupDir.mkdirs() || backupDir.isDirectory());

		dataDirs = new File[dataDirCount];
		dataDir = "";
		for (int i = 0; i < dataDirs.length; i++) {
			dataDirs[i] = new File(baseDir, "data" + (i + 1));
			Assert.assertTrue(dataDirs[i].mkdirs() || dataDirs[i].isDirectory());
			dataDir += dataDirs[i].getAbsolutePath() + ",";
		}
		// Drops the trailing comma; with a count of 3 this yields the absolute paths of data1,
		// data2 and data3 joined by commas, the form the dataDirs setting takes.
		dataDir = dataDir.substring(0, dataDir.length() - 1);

		channel = createFileChannel();
	}

	protected Context createContext() {
		Context context = new Context();
		context.put("checkpointDir", checkpointDir.getAbsolutePath());
		if (backupDir != null) {
			context.put("backupCheckpointDir", backupDir.getAbsolutePath());
		}
		context.put("dataDirs", dataDir);
		// keep-alive is how many seconds a put waits for free space; capacity caps the channel at
		// 10000 pending events.
		context.put("keep-alive", String.valueOf(1));
		context.put("capacity", String.valueOf(10000));
		return context;
	}

	protected FileChannel createFileChannel() {
		FileChannel channel = new FileChannel();
		channel.setName("FileChannel-kafka");
		Context context = createContext();
		Configurables.configure(channel, context);
		return channel;
	}

	private final Gson gson = new GsonBuilder().create();

	/**
	 * All items share one transaction: if serializing or putting any item throws, the rollback
	 * discards the whole batch and the error reaches the caller.
	 */
	public void put(List<DeviceFactorsData> data) {
		final FileChannel channel = this.channel;
		Transaction tx = channel.getTransaction();
		tx.begin();
		try {
			data.forEach(d -> {
				String json = gson.toJson(d);
				channel.put(EventBuilder.withBody(json, StandardCharsets.UTF_8));
			});
			tx.commit();
		} catch (Throwable e) {
			tx.rollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	@Override
	public void run() {
		final FileChannel channel = this.channel;

		// Each pass opens a transaction, takes at most one event and ends with a commit or a
		// rollback; a rolled-back event stays in the channel and is taken again on a later pass.
		while (true) {
			Transaction tx = channel.getTransaction();
			tx.begin();
			Event event = channel.take();
			if (event != null) {
				byte[] body = event.getBody();
				String serialized = new String(body, StandardCharsets.UTF_8);
				DeviceFactorsData data;
				try {
					data = gson.fromJson(serialized, DeviceFactorsData.class);
				} catch (Exception e) {
					// An unparsable event is taken and dropped, so it does not block the channel.
					logger.error("drop unparsable event: " + serialized, e);
					tx.commit();
					tx.close();
					continue;
				}

				// The send runs on the pool, but run() blocks on it below, and future.get() makes
				// the task wait until Kafka acknowledges the real-time record.
				Future<?> task = executorService.submit(() -> {
					try {
						Future<RecordMetadata> future = realTimeProducer.send(KafkaMsg.buildMsg("SDS_REAL_TIME_DATA", data.getDeviceCode(), data));
						RecordMetadata metadata = future.get();
						logger.trace("Get metadata {}. ", metadata.toString());

						List<DeviceFactorData> factors = data.getDeviceFactorDataList();
						for (DeviceFactorData factor : factors) {
							try {
								Long datetime = factor.getAcquisitionDatetime();
								// A factor counts as history when its time is set,
								// SdsTopic.isToday rejects it, and it lies in the past; a
								// timestamp from yesterday qualifies, a future one does not.
								if (datetime != null && !SdsTopic.isToday(datetime) && datetime < System.currentTimeMillis()) {
									HistoryDeviceFactorData historyData = new HistoryDeviceFactorData(factor.getDeviceId(), datetime);
									// History sends are not awaited, and a failure for one factor
									// is logged without stopping the other factors or the commit.
									historyProducer.send(KafkaMsg.buildMsg("SDS_HISTORY_TIME_DATA", factor.getDeviceId(), historyData));
									logger.info("history data, device id [{}], date [{}] ", factor.getDeviceId(), datetime);
								}
							} catch (Exception e1) {
								logger.error("fail to send history data to kafka, device id: " + factor.getDeviceId(), e1);
							}
						}

					} catch (Exception e1) {
						logger.error("fail to save real time data to kafka, data: " + serialized , e1);
						// Rethrowing makes task.get() fail below, which rolls the event back.
						throw new RuntimeException(e1);
					}
				});
				try {
					task.get();
				} catch (Exception e) {
					tx.rollback();
					tx.close();
					continue;
				}
			} else {
				logger.trace("No event found currently, sleep awhile");
				try {
					if (tlogLinger > 0) {
						TimeUnit.MILLISECONDS.sleep(tlogLinger);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached after a successful send or an empty take; the commit makes the removal
			// permanent.
			tx.commit();
			tx.close();
		}
	}

	@Override
	public boolean isAutoStartup() {
		// Spring does not start this bean on context refresh; start() has to be called explicitly.
		return false;
	}

	@Override
	public void stop(Runnable callback) {
		stop();
		callback.run();
	}

	@Override
	public void start() {
		FileChannel channel = this.channel;
		if (channel == null) {
			throw new IllegalStateException("No file channel found");
		}
		channel.start();
		Thread t = new Thread(this, FlumeFileChannelWorker.class.getSimpleName());
		t.start();
		logger.info("Flume worker started");
	}

	@Override
	public void stop() {
		FileChannel channel = this.channel;
		if (channel != null) {
			channel.stop();
			logger.info("Flume File Channel stopped");
		}
	}

	@Override
	public boolean isRunning() {
		if (channel == null) {
			return false;
		}
		return channel.isOpen();
	}

	@Override
	public int getPhase() {
		// The highest phase makes Spring start this bean after, and stop it before, beans in lower
		// phases.
		return Integer.MAX_VALUE;
	}
}
