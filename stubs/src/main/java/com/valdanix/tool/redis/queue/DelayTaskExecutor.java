// Replacement of the maker's shared library class com.valdanix.tool.redis.queue.DelayTaskExecutor, written from its callers in SDS.
package com.valdanix.tool.redis.queue;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Takes the due items of a {@link RedisDelayQueue} every {@code intervalSeconds} and runs the task
 * on each of them on a pool of {@code threads} threads. It starts by itself once the application
 * context is ready and stops when the context closes.
 */
public class DelayTaskExecutor<T> implements SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(DelayTaskExecutor.class);

    /** Items taken from the queue per round trip. */
    private static final int BATCH_SIZE = 100;

    private final String name;

    private final int threads;

    private final int intervalSeconds;

    private final RedisDelayQueue<T> queue;

    private final IDelayTask<T> task;

    private volatile boolean running;

    private ScheduledExecutorService poller;

    private ThreadPoolExecutor workers;

    /**
     * @param name            name of the threads; blank gives the queue's key
     * @param threads         threads that run the task
     * @param intervalSeconds pause between two looks at the queue
     */
    public DelayTaskExecutor(String name, int threads, int intervalSeconds, RedisDelayQueue<T> queue, IDelayTask<T> task) {
        this.name = name == null || name.trim().isEmpty() ? queue.getKey() : name;
        this.threads = Math.max(1, threads);
        this.intervalSeconds = Math.max(1, intervalSeconds);
        this.queue = queue;
        this.task = task;
    }

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        // a full pool makes the poller run the task itself, which holds back further taking
        workers = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(threads * 10), threadFactory(name + "-task"),
                new ThreadPoolExecutor.CallerRunsPolicy());
        poller = Executors.newSingleThreadScheduledExecutor(threadFactory(name + "-poll"));
        poller.scheduleWithFixedDelay(this::drain, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        running = true;
        logger.info("delay task executor started. name:{} threads:{} interval:{}s", name, threads, intervalSeconds);
    }

    private void drain() {
        try {
            List<T> items;
            do {
                items = queue.poll(BATCH_SIZE);
                for (T item : items) {
                    workers.execute(() -> run(item));
                }
            } while (running && items.size() == BATCH_SIZE);
        } catch (Exception e) {
            logger.error("delay task executor {} failed to take items", name, e);
        }
    }

    private void run(T item) {
        try {
            task.doTask(item);
        } catch (Exception e) {
            logger.error("delay task executor {} task failed. item:{}", name, item, e);
        }
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // the poller first, so that no item taken from the queue is refused by a stopped pool
        poller.shutdown();
        await(poller, 30);
        workers.shutdown();
        await(workers, 30);
        logger.info("delay task executor stopped. name:{}", name);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private static void await(ExecutorService executor, long seconds) {
        try {
            executor.awaitTermination(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory threadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
