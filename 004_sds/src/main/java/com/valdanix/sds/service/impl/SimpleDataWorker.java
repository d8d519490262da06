/*
 * Buffers device data lists in a bounded queue and writes them to the factor data repository in
 * batches, off the caller's thread. A single boss thread runs this object's run loop. It merges
 * queued lists until batchSize records are reached or linerMs milliseconds have passed since the
 * last flush, then hands each batch to a fixed pool of worker threads. start runs from init after
 * injection and reads the size fields at that moment, so the setters take effect only if set
 * before start.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;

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
public class SimpleDataWorker implements Runnable {


    private static final Logger logger = LoggerFactory.getLogger(SimpleDataWorker.class);
    private static final int DEFAULT_QUEUE_SIZE;
    private static final int DEFAULT_BATCH_SIZE;
    private static final int DEFAULT_LINER_MS;
    private static final int DEFAULT_WORKER_SIZE;

    static {
        DEFAULT_QUEUE_SIZE = 10000;
        DEFAULT_BATCH_SIZE = 300;
        DEFAULT_LINER_MS = 1000;
        // Twice the processor count; for example, 8 workers on 4 processors.
        DEFAULT_WORKER_SIZE = Runtime.getRuntime().availableProcessors() * 2;
    }

    private int queueSize = DEFAULT_QUEUE_SIZE;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private int linerMs = DEFAULT_LINER_MS;
    private int workerSize = DEFAULT_WORKER_SIZE;
    /**
     * Each element is a whole list, so queueSize bounds the number of lists, not records.
     */
    private BlockingQueue<List<DeviceDataModel>> blockingQueue;
    private ExecutorService bossExecutor;
    private ExecutorService workerExecutor;

    @Autowired
    private IDeviceFactorDataRepository deviceFactorDataRepository;

    public void start() {
        blockingQueue = new LinkedBlockingQueue(queueSize);
        bossExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("simpleDataThread"));
        // Core and maximum sizes are equal, and the SynchronousQueue holds nothing, so a batch is
        // rejected whenever every worker is busy. The handler then puts the batch into that queue,
        // which blocks the boss thread until a worker takes it; this throttles the loop instead of
        // dropping data. If the boss is interrupted while waiting, the flag is restored and that
        // batch is not run.
        workerExecutor = new ThreadPoolExecutor(workerSize, workerSize, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("simpleDataWorker"), new RejectedExecutionHandler() {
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
        bossExecutor.execute(this);
    }

    @PreDestroy
    private void onDestroy() {
        // shutdownNow interrupts the boss thread, which ends its loop. shutdown lets worker
        // batches already running finish.
        bossExecutor.shutdownNow();
        bossExecutor = null;
        workerExecutor.shutdown();
    }

    /**
     * Does not block: add throws IllegalStateException when queueSize lists are already waiting.
     */
    public void addToQueue(List<DeviceDataModel> deviceDataModels) {
        blockingQueue.add(deviceDataModels);
    }

    @PostConstruct
    private void init() {
        this.start();
    }

    @Override
    public void run() {
        List<DeviceDataModel> deviceDataModels = new ArrayList<DeviceDataModel>(batchSize);
        List<DeviceDataModel> batchModel = null;
        long lastSaveTime = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (blockingQueue.size() > 1000) {
                    logger.info("simple data worker queue size:{}", blockingQueue.size());
                }
                // The bounded wait lets the loop recheck elapsed time and the interrupt flag when
                // nothing arrives, so a partial batch still flushes when input stops.
                batchModel = blockingQueue.poll(3, TimeUnit.SECONDS);
                if (batchModel != null) {
                    deviceDataModels.addAll(batchModel);
                }
                // Whole lists are merged, so a batch can exceed batchSize. For example, with 250
                // records buffered and a list of 100 arriving, all 350 are flushed together.
                // lastSaveTime marks the last flush, not the first arrival.
                if (!deviceDataModels.isEmpty() &&
                        (deviceDataModels.size() >= batchSize || System.currentTimeMillis() - lastSaveTime >= linerMs)) {
                    lastSaveTime = System.currentTimeMillis();
                    // The full buffer goes to the task and is replaced by a new list, so the boss
                    // never touches a list that a worker is saving.
                    final List<DeviceDataModel> batchData = deviceDataModels;
                    deviceDataModels = new ArrayList<DeviceDataModel>(batchSize);
                    workerExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A failed save is logged and that batch is dropped; the boss loop
                                // carries on.
                                deviceFactorDataRepository.saveFactorData(batchData);
                            } catch (Exception e) {
                                logger.info("保存数据出错", e);
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop, so the boss thread stops on shutdown.
                logger.error("save device factor data error", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("save device factor data error", e);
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
