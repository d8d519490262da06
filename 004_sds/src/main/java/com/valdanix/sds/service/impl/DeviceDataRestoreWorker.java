/*
 * Replays stored Kafka records for an unfinished supplementary-transmission task. start builds a
 * consumer for every topic matching "dms.*", a bounded dispatch pool, and a thread that runs this
 * object. That thread fetches a task and seeks each assigned partition to the first offset at or
 * after the task's start time. It pauses partitions that have no such offset, then polls in handle
 * until every partition has passed the end time or the polls come back empty. Records inside the
 * window go to DeviceDataDispatcher on the pool, and the task is then marked FINISH. Only the run
 * thread uses the consumer, apart from the wakeup call in shutdown.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.constant.StatusType;
import com.valdanix.sds.consumer.DeviceDataDispatcher;
import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.sds.service.ISupplyTransportService;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

public class DeviceDataRestoreWorker implements Runnable {

    private final Logger log = LoggerFactory.getLogger(DeviceDataRestoreWorker.class);

    private KafkaProperties kafkaProperties;

    /**
     * Subscribes by pattern, so the consumer is assigned any topic whose name starts with "dms"
     * rather than a fixed list of topics.
     */
    private final Pattern topic = Pattern.compile("dms.*");

    /**
     * 拉取数据为空时尝试拉取次数
     */
    private final int emptyPullCount = 5;

    /**
     * 线程暂停的时间
     */
    private final int pauseTimeMs = 10 * 1000;

    @Autowired
    private ISupplyTransportService supplyTransportService;

    @Autowired
    private DeviceDataDispatcher deviceDataDispatcher;

    /**
     * Sizes the pool: with 8 processors it keeps 8 core threads and grows to at most 16.
     */
    private final int cpuSize = Runtime.getRuntime().availableProcessors();

    /**
     * Used only from the run thread, apart from wakeup in shutdown, because KafkaConsumer is not
     * safe for concurrent use.
     */
    private KafkaConsumer<String, String> consumer;

    private ExecutorService worker;

    public DeviceDataRestoreWorker(KafkaProperties kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
    }

    public void start() {
        Map<String, Object> consumerProperties = kafkaProperties.buildConsumerProperties();
        consumer = new KafkaConsumer<>(consumerProperties);
        consumer.subscribe(topic);

        // A SynchronousQueue holds no tasks, so once all cpuSize * 2 threads are busy every submit
        // goes to the rejection handler. Threads above the core size end after 120 s idle.
        worker = new ThreadPoolExecutor(cpuSize, cpuSize * 2,
                120L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new NamedThreadFactory("dataRestoreWorker"),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        try {
                            // Offering the task to the SynchronousQueue blocks the polling thread
                            // until a pool thread takes it or the pool shuts down. Records are not
                            // dropped while running, and polling slows to dispatch speed.
                            while (!executor.isShutdown()) {
                                if (executor.getQueue().offer(r, 1, TimeUnit.SECONDS)) {
                                    return;
                                }
                            }
                            throw new RejectedExecutionException("worker pool is shut down");
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait after logging, and the task is then not
                            // run.
                            log.error("put back to queue error", e);
                        }
                    }
                });
        // The pool must exist before this thread starts, because run reads worker.isShutdown() on
        // its first pass.
        NamedThreadFactory namedThreadFactory = new NamedThreadFactory("dataRestoreThread");
        namedThreadFactory.newThread(this).start();
    }

    /**
     * The consumer belongs to the run thread: it is woken here and closed by run, which ends once
     * the pool is shut down.
     */
    @PreDestroy
    private void shutdown() {
        // The null checks cover a shutdown that comes before start has run.
        if (worker != null) {
            worker.shutdown();
        }

        if (consumer != null) {
            // wakeup makes the current or next blocking consumer call throw WakeupException. The
            // catch in run logs it, the loop then sees the pool shut down, and run closes the
            // consumer.
            consumer.wakeup();
        }
    }

    /**
     * 更新补传任务的状态
     *
     * @param st     补传任务
     * @param status 补传状态
     */
    private void updateStatus(SupplementaryTransmission st, StatusType status) {
        st.setStatus(status.getStatus());
        // Persists the status at once; handle calls this with FINISH as its last step.
        supplyTransportService.updateModel(st);
    }

    /**
     * 线程等待10s
     */
    private void pause() {
        try {
            // The interrupt is swallowed, so pause always returns normally. Stopping depends on
            // wakeup and the isShutdown check instead.
            Thread.sleep(pauseTimeMs);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * 循环获取kafka分配的分区
     */
    private Set<TopicPartition> acquireAssignment() {
        // Under a group subscription, partitions are assigned only inside poll, so the loop has to
        // poll. Each miss costs 500 ms of polling plus the 10 s pause. Records returned by this
        // poll are discarded, and the seek in run sets the positions afterwards.
        while (true) {
            Set<TopicPartition> assignment = consumer.assignment();
            // 确保分配到合适的分区,如果没有分到,一直循环
            if (assignment != null && assignment.size() != 0) {
                return assignment;
            }
            log.info("not acquire the kafka assignment,will continue acquire");
            // 这里先不处理，等待分配分区
            consumer.poll(Duration.ofMillis(500));
            pause();
        }
    }

    @Override
    public void run() {
        while (!worker.isShutdown()) {
            List<TopicPartition> notFoundPartitions = Lists.newArrayList();
            // 如果在队列中没有找到合适的任务,需要循环
            try {
                SupplementaryTransmission st = supplyTransportService.getUnfinished();

                // Runs whether or not a task was found, so an idle worker checks for new work
                // every 10 s.
                pause();

                if (st != null) {
                    // 根据补传任务的开始时间查找各分区的偏移量
                    Map<TopicPartition, Long> searchMap = Maps.newHashMap();
                    // 这里我们已经确保分区一定被分配了
                    for (TopicPartition partition : acquireAssignment()) {
                        searchMap.put(partition, st.getStartTime());
                    }
                    // For each partition, offsetsForTimes gives the earliest offset whose
                    // timestamp is at or after the start time, or null when there is none. A null
                    // entry is collected as not found below.
                    Map<TopicPartition, OffsetAndTimestamp> map = consumer.offsetsForTimes(searchMap);
                    for (Map.Entry<TopicPartition, OffsetAndTimestamp> entry : map.entrySet()) {
                        OffsetAndTimestamp oat = entry.getValue();
                        TopicPartition tp = entry.getKey();
                        // 当前的分区中找不到,说明消息没有了
                        if (oat == null) {
                            notFoundPartitions.add(tp);
                            continue;
                        }
                        consumer.seek(tp, oat.offset());
                    }

                    log.info("not found partitions size:{}", notFoundPartitions.size());
                    // 暂停找不到偏移量的分区
                    consumer.pause(notFoundPartitions);
                    handle(st);
                }
            } catch (Exception e) {
                log.error("修补数据出错", e);
            } finally {
                try {
                    // 恢复之前暂停的分区, also those paused by handle once past the end time
                    consumer.resume(consumer.paused());
                } catch (Exception e) {
                    log.error("修补数据出错", e);
                }
            }
        }
        // Reached only after the pool has shut down, which keeps close on the thread that owns the
        // consumer.
        consumer.close();
    }

    /**
     * 任务处理
     * 连续拉取为空超过5次,就认为消息没了.认为任务执行完成
     */
    private void handle(SupplementaryTransmission st) {
        // The loop ends on the sixth empty poll in a row, since 5 are allowed. At 500 ms per poll
        // that is about 3 s without records. It also ends once every partition has reached a
        // record after the end time. Either way the task is marked finished.
        AtomicLong count = new AtomicLong(0L);
        // Marks the start of the replay and is used for the elapsed-time logs here and in
        // recordHandle.
        long current = System.currentTimeMillis();
        int emptyCount = 0;
        while (true) {
            ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(500));

            if (log.isDebugEnabled()) {
                log.debug("pull from kafka,pull count:{}", records.count());
            }
            if (records.count() == 0) {
                // 连续多次找不到,任务执行完成
                if (++emptyCount <= emptyPullCount) {
                    continue;
                }
                break;
            } else {
                // 找到一条之后,就需要重新计数
                emptyCount = 0;
            }

            // count is passed in so the running total carries across batches.
            Boolean hasFinish = recordHandle(records, st, count, current);

            // 如果找到了,但是消息已经已经处理过了,那么可以完成消息
            if (!hasFinish) {
                continue;
            }
            break;
        }
        // Also reached through the empty-poll limit, so a task with no data in range still ends as
        // FINISH. An exception from poll or recordHandle skips this line and goes to the catch in
        // run.
        updateStatus(st, StatusType.FINISH);
        // count is the number of records submitted to the pool, so some of them may still be
        // running when this logs.
        log.info("消息补传完成，总共补传消息数量:{},总耗时:{}",
                count.get(), System.currentTimeMillis() - current);
    }

    private Boolean recordHandle(ConsumerRecords<String, String> records, final SupplementaryTransmission st,
                                 AtomicLong count, Long current) {
        // A partition whose record is newer than the end time is done and paused. This returns
        // true once every assigned partition is paused, so one partition past the window does not
        // end the task while another still holds records of it.
        for (ConsumerRecord<String, String> record : records) {
            // 早于开始时间的数据跳过
            if (record.timestamp() < st.getStartTime()) {
                // Seeking lands on the first record at or after the start time, but later records
                // with smaller timestamps are dropped here.
                continue;
            }
            // 在补传时间范围内的数据交给分发器处理
            if (record.timestamp() <= st.getEndTime()) {
                count.incrementAndGet();
                // execute can block in the rejection handler until a pool thread is free, which
                // throttles polling to dispatch speed.
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        deviceDataDispatcher.handleMessage(record.topic(), record.value());
                    }
                });
                long currentCount = count.get();
                // Logs once at 1000, 2000, 3000 and so on submitted records.
                if (currentCount > 0 && currentCount % 1000 == 0) {
                    log.info("当前补传数据量:{},耗时:{}", currentCount, System.currentTimeMillis() - current);
                }
            } else {
                // Pausing affects later polls only. The rest of this batch, including further
                // records from this partition, is still examined.
                consumer.pause(Collections.singleton(new TopicPartition(record.topic(), record.partition())));
            }
        }
        // Example: with partitions 0 and 1 assigned, pausing only 0 returns false. Once 1 is also
        // paused, by its own late record or as not found in run, it returns true.
        return consumer.paused().containsAll(consumer.assignment());
    }
}
