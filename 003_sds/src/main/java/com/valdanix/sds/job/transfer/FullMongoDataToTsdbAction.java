/*
 * Copies device records from MongoDB into the time-series store for a fixed time range, optionally
 * keeping only selected factor codes. run() cuts the range into 10-minute windows and hands each
 * window to a PutRun task on a cached pool, with at most six windows fetching at once. Each
 * fetched document is converted and published to a shared TopicProcessor. A subscriber set up in
 * the constructor groups those records into batches and passes each batch to saveAndSummary, which
 * saves it on a second pool with at most ten saves at once. A failed batch is published again so
 * it is retried. Shared atomic counters feed the progress logs of both stages.
 */
package com.valdanix.sds.job.transfer;

import com.mongodb.MongoException;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.bson.Document;
import org.glassfish.jersey.internal.guava.ThreadFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.mongodb.core.DocumentCallbackHandler;
import org.springframework.data.mongodb.core.convert.MongoConverter;

import reactor.core.publisher.Flux;
import reactor.extra.processor.TopicProcessor;
import reactor.extra.processor.WaitStrategy;

/**
 * 转移原始数据到时序数据库
 */
@SuppressWarnings("Duplicates")
class FullMongoDataToTsdbAction implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(FullMongoDataToTsdbAction.class);
    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;
    private IDeviceFactorDataRepository mongoDataRepository;
    private MongoConverter mongoConverter;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    /**
     * Together with unit, this sets the width of each fetch window: 10 minutes.
     */
    private int amount = 10;
    private TemporalUnit unit = ChronoUnit.MINUTES;
    /**
     * Counts records read from MongoDB across all windows; storedCount counts records that were
     * saved successfully.
     */
    private AtomicLong totalFetchCount = new AtomicLong();
    private AtomicLong taskCount = new AtomicLong();

    /**
     * The counter is static, so thread numbers keep rising across every action instance in the
     * process.
     */
    public static class ActionThreadFactory implements ThreadFactory {
        private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

        @Override
        public Thread newThread(@NotNull Runnable r) {
            return new Thread(r, "from-mongo-" + THREAD_COUNT.incrementAndGet());
        }
    }

    private long totalCount = 0;
    private long startMillis = 0;
    private AtomicLong savingTotalMillis = new AtomicLong();
    private AtomicLong storedCount = new AtomicLong();
    /**
     * Largest batch handed to one save call.
     */
    private static final int MAX = 1024;
    private MongoToTsdbTransformer mongoToTsdbTransformer;
    private int executorsCount = 10;
    /**
     * Caps how many save tasks are in flight at once; saveAndSummary blocks on it when all 10
     * permits are taken.
     */
    private Semaphore threadSemaphore = new Semaphore(executorsCount);
    private Set<String> reDumpFactorCodes;
    private boolean reDump;
    private ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("thread-call-runner-%d").build();
    /**
     * The queue is unbounded, so the pool never grows past its 10 core threads even though the
     * maximum is Integer.MAX_VALUE.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            executorsCount, Integer.MAX_VALUE, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(), namedThreadFactory);
    /**
     * share(true) allows the concurrent onNext calls made from the fetch threads and from failed
     * save tasks. autoCancel(false) keeps the processor running when subscribers come and go. It
     * holds 8192 records between producers and the batching subscriber.
     */
    private TopicProcessor<DeviceFactorData> processor = TopicProcessor.<DeviceFactorData>builder()
            .autoCancel(false)
            .share(true)
            .bufferSize(8192)
            .waitStrategy(WaitStrategy.blocking())
            .build();

    /**
     * 构造
     *
     * @param mongoToTsdbTransformer     转换
     * @param tsdbDeviceFactorDataRepository tsdb数据库
     * @param mongoDataRepository        原始数据库
     * @param mongoConverter             MongoDB转换器
     * @param startDate                  开始时间
     * @param endDate                    结束时间
     * @param reDumpFactorCodes          修复的数据因子代码
     */
    public FullMongoDataToTsdbAction(MongoToTsdbTransformer mongoToTsdbTransformer,
                                     TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                     IDeviceFactorDataRepository mongoDataRepository,
                                     MongoConverter mongoConverter,
                                     LocalDateTime startDate,
                                     LocalDateTime endDate,
                                     Set<String> reDumpFactorCodes) {
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
        this.mongoDataRepository = mongoDataRepository;
        this.mongoConverter = mongoConverter;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startMillis = System.currentTimeMillis();
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.reDumpFactorCodes = reDumpFactorCodes;
        this.reDump = CollectionUtils.isNotEmpty(reDumpFactorCodes);
        // Subscribes before run() is called, so batching is ready when the first record arrives. A
        // batch is emitted at 1024 records or 1 second after its first record, whichever comes
        // first.
        Flux.from(processor).bufferTimeout(MAX, Duration.ofSeconds(1), () -> new ArrayList<>(MAX)).subscribe(this::saveAndSummary);
    }

    @Override
    public void run() {
        // Windows are cut from startDate until they pass endDate. The last window may run past
        // endDate: a 00:00–00:25 range gives 00:00–00:10, 00:10–00:20 and 00:20–00:30.
        LocalDateTime endDate = this.endDate;
        LocalDateTime nextBatchTime = startDate;
        // Limits concurrent MongoDB fetches to six windows. Each PutRun releases its permit when
        // it finishes.
        final Semaphore semaphore = new Semaphore(6);
        final ExecutorService executor = Executors.newCachedThreadPool(new ActionThreadFactory());
        while (endDate.isAfter(nextBatchTime)) {
            LocalDateTime start = nextBatchTime;
            // Assigns nextBatchTime and end at once, so each window starts exactly where the
            // previous one ended.
            LocalDateTime end = nextBatchTime = start.plus(amount, unit);
            try {
                // Blocks while six windows are still fetching. run() returns once the last window
                // is submitted and does not wait for fetches or saves to finish.
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PutRun run = new PutRun(semaphore, start, end);
            executor.submit(run);
            log.info("<<<<  {} - {}, fetching started", start, end);
        }
    }

    /**
     * Fetches one [start, end) window, publishes its converted records and logs the window's count
     * and rate next to the running totals.
     */
    class PutRun implements Runnable {
        Semaphore semaphore;
        LocalDateTime start;
        LocalDateTime end;

        PutRun(Semaphore semaphore, LocalDateTime start, LocalDateTime end) {
            this.semaphore = semaphore;
            this.start = start;
            this.end = end;
        }

        @Override
        public void run() {
            try {
                long taskNumber = taskCount.incrementAndGet();
                log.info("Finding task count: {}", taskNumber);
                long taskStartMs = System.currentTimeMillis();
                long startMillis = toMillis(start);
                long endMillis = toMillis(end);
                // Counts every converted document, including those the reDump filter drops, so the
                // logged counts can exceed what is published.
                final AtomicInteger tinyTaskCount = new AtomicInteger();
                // The repository calls this handler once per matching document on the fetch
                // thread. Each document is mapped to DeviceDataModel and then transformed before
                // it is published.
                mongoDataRepository.findByObjectIdTime(startMillis, endMillis, new DocumentCallbackHandler() {
                    @Override
                    public void processDocument(Document document) throws MongoException, DataAccessException {
                        DeviceDataModel model = mongoConverter.read(DeviceDataModel.class, document);
                        DeviceFactorData data = mongoToTsdbTransformer.apply(model);
                        try {
                            // In re-dump mode only records whose factor code is in
                            // reDumpFactorCodes are published. Otherwise every record is
                            // published.
                            if (reDump) {
                                if (reDumpFactorCodes.contains(data.getDeviceFactorCode())) {
                                    processor.onNext(data);
                                }
                            } else {
                                processor.onNext(data);
                            }
                            tinyTaskCount.incrementAndGet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                long taskEndMs = System.currentTimeMillis();
                long taskMs = taskEndMs - taskStartMs;
                long totalMs = taskEndMs - FullMongoDataToTsdbAction.this.startMillis;
                int taskModelCount = tinyTaskCount.get();
                long totalFetch = totalFetchCount.addAndGet(taskModelCount);
                // Rates are records per second. For example, 5000 records in 2000 ms gives 2500. A
                // zero duration yields Infinity, or NaN with zero records, rather than an
                // exception.
                double taskRate = taskModelCount * 1000.0 / taskMs;
                double totalRate = totalFetch * 1000.0 / totalMs;
                log.info(">>>> {} - {} ended, count {}/{}, rate {}/{}, cost {}/{} ms", start, end, taskModelCount, totalFetch, NUMBER_FORMAT.format(taskRate), NUMBER_FORMAT.format(totalRate), taskMs, totalMs);
            } finally {
                // Releasing in finally frees the window slot even when the query or conversion
                // throws.
                semaphore.release();
            }
        }
    }

    /**
     * Formats rates with at most two decimals and no grouping. For example, 12345.678 prints as
     * 12345.68.
     */
    private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(2);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    /**
     * Reads the LocalDateTime in the JVM's default time zone, so window boundaries depend on where
     * the job runs.
     */
    private static long toMillis(LocalDateTime date) {
        return date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Called on the subscriber thread for each batch. It waits for a save permit and then saves
     * the batch on the pool, which holds back further batching while all ten saves are busy.
     */
    private void saveAndSummary(final List<DeviceFactorData> deviceFactorData) {
        final int size = deviceFactorData.size();
        // An empty batch is skipped without taking a permit.
        if (size == 0) return;
        try {
            threadSemaphore.acquire();
            executor.submit(() -> {
                long startSaving = System.currentTimeMillis();
                boolean failed = false;
                try {
                    tsdbDeviceFactorDataRepository.saveDataFactorData(deviceFactorData);
                } catch (Exception e1) {
                    // 出错, 重传
                    log.error("Transfer batch saving error", e1);
                    failed = true;
                } finally {
                    // Released before any retry, so the re-published records can be batched and
                    // saved again without waiting on this task's permit.
                    threadSemaphore.release();
                }
                if (failed) {
                    // Every record of the failed batch goes back through the processor. It is
                    // re-batched and saved again, repeating for as long as saving keeps failing.
                    for (DeviceFactorData data : deviceFactorData) processor.onNext(data);
                    return;
                }
                long endSaving = System.currentTimeMillis();
                long millis = endSaving - startSaving;
                long totalEnd = endSaving - startMillis;
                DeviceFactorData lastData = deviceFactorData.get(deviceFactorData.size() - 1);
                // Arguments are evaluated left to right, so storedCount.addAndGet runs before
                // storedCount.get and the speed uses the updated total.
                log.debug("Size: {} stored: {}, time: {}/{}/{}, speed: {} per/s, last date: {}",
                        size, storedCount.addAndGet(size),
                        Duration.ofMillis(millis), Duration.ofMillis(savingTotalMillis.addAndGet(millis)),
                        Duration.ofMillis(totalEnd), storedCount.get() * 1000.0 / totalEnd,
                        DateFormatUtils.ISO_DATETIME_FORMAT.format(lastData.getAcquisitionDatetime()));
            });
            totalCount += size;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
