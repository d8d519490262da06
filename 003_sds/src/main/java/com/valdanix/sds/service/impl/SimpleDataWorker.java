/*
 * Collects lists of device data models from addToQueue into a bounded queue. One boss thread
 * running run() merges them into batches, and a fixed pool of worker threads writes each batch
 * through the repository. start() must be called before addToQueue, since it creates the queue and
 * both executors, and the empty @PostConstruct init does not call it. Shutdown interrupts the
 * boss, which then drains the queue and writes what remains itself.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimpleDataWorker implements Runnable{
	
	private static final Logger logger = LoggerFactory.getLogger(SimpleDataWorker.class);
	
	
	private static final int DEFAULT_QUEUE_SIZE = 10000;
	private static final int DEFAULT_BATCH_SIZE = 300;
	private static final int DEFAULT_LINER_MS = 1000;
	/**
	 * Twice the processor count, for example 8 workers on 4 processors.
	 */
	private static final int DEFAULT_WORKER_SIZE = Runtime.getRuntime().availableProcessors()*2;
	
	
	/**
	 * queueSize and workerSize are read only in start(), so setting them later has no effect;
	 * batchSize and linerMs are read on every loop.
	 */
	private int queueSize = DEFAULT_QUEUE_SIZE;
	private int batchSize = DEFAULT_BATCH_SIZE;
	private int linerMs = DEFAULT_LINER_MS;
	private int workerSize = DEFAULT_WORKER_SIZE;
	private BlockingQueue<List<DeviceDataModel>> blockingQueue;
	private ExecutorService bossExecutor;
	private ExecutorService workerExecutor;
	@Autowired
	private IDeviceFactorDataRepository deviceFactorDataRepository;

	public void start() {
		//初始队列
		blockingQueue = new LinkedBlockingQueue<>(queueSize);

		//创建线程池
		bossExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("simpleDataThread"));
		// A SynchronousQueue holds no tasks, so each batch goes straight to an idle worker. With
		// every worker busy, the handler below blocks the boss thread in put until one frees, and
		// the boss stops draining the queue meanwhile.
		workerExecutor = new ThreadPoolExecutor(workerSize, workerSize, 120L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new NamedThreadFactory("simpleDataWorker"), new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					logger.error("等待执行异常", e);
					Thread.currentThread().interrupt();
				}
			}
		});

		//开始启动
		bossExecutor.execute(this);
	}

	@PreDestroy
	private void onDestroy(){
		// Interrupting the boss ends its loop and triggers its final drain and save; shutdown then
		// lets batches already handed to workers finish without waiting for them.
		bossExecutor.shutdownNow();
		bossExecutor = null;
		workerExecutor.shutdown();
	}

	public void addToQueue(List<DeviceDataModel> deviceDataModels){
		// add throws IllegalStateException once the queue holds queueSize lists, 10000 by default,
		// counting lists rather than models.
		blockingQueue.add(deviceDataModels);
	}

	@PostConstruct
	private void init(){
	}
	
	@Override
	public void run() {
		List<DeviceDataModel> deviceDataModels = new ArrayList<>(batchSize);
		List<DeviceDataModel> batchModel = null;
		long lastSaveTime = System.currentTimeMillis();

		while (true) {
			try {
				if (blockingQueue.size() > 1000) {
					logger.info("simple data worker queue size:{}", blockingQueue.size());
				}

				// The 3-second timeout lets the time check run when nothing arrives. A lone list
				// arriving 500 ms after a flush is not flushed at once and goes out about 3.5 s
				// after that flush, unless another list arrives first.
				batchModel = blockingQueue.poll(3L, TimeUnit.SECONDS);
				if (batchModel != null) {
					deviceDataModels.addAll(batchModel);
				}

				// Thresholds are batchSize and linerMs: by default flush at 300 models or 1000 ms
				// since the last flush. A whole incoming list is added at once, so 250 + 100
				// models go out as one batch of 350.
				if (!deviceDataModels.isEmpty() && (
						//达到批量条数
						deviceDataModels.size() >= batchSize ||
						(deviceDataModels.size() < batchSize && System.currentTimeMillis() - lastSaveTime >= linerMs))) {
					lastSaveTime = System.currentTimeMillis();
					// The list is handed over whole and replaced, so the worker task alone holds
					// batchData and the boss never touches it again.
					final List<DeviceDataModel> batchData = deviceDataModels;
					deviceDataModels = new ArrayList<>(batchSize);
					workerExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								deviceFactorDataRepository.saveFactorData(batchData);
							} catch (Exception e) {
								logger.info("保存数据出错", e);
							}
						}
					});
				}
			} catch (InterruptedException e) {
				// The flag stays cleared, so the flush below can still reach the store.
				break;
			} catch (Exception e) {
				// Any other failure is logged, and the loop keeps going with the models gathered
				// so far.
				logger.error("save device factor data error", e);
			}
		}

		List<DeviceDataModel> rest;
		// Runs on the boss thread after its loop ends; lists added during this drain may be
		// included, and lists added after it are not.
		while ((rest = blockingQueue.poll()) != null) {
			deviceDataModels.addAll(rest);
		}
		if (!deviceDataModels.isEmpty()) {
			try {
				deviceFactorDataRepository.saveFactorData(deviceDataModels);
			} catch (Exception e) {
				logger.info("保存数据出错", e);
			}
		}
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getLinerMs() {
		return linerMs;
	}

	public void setLinerMs(int linerMs) {
		this.linerMs = linerMs;
	}

	public int getWorkerSize() {
		return workerSize;
	}

	public void setWorkerSize(int workerSize) {
		this.workerSize = workerSize;
	}
}
