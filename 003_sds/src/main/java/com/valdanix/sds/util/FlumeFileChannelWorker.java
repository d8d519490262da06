/*
 * Stores device factor records durably in a Flume file channel on disk and replays them as Spring
 * application events in batches. The constructor lays out checkpoint, backup and numbered data
 * directories under a base directory and configures the channel. put serializes each record to a
 * UTF-8 JSON event inside one channel transaction. Spring starts the bean, which starts the
 * channel and a "flume-inner" thread running run; each loop of run takes events in a transaction,
 * groups them into a batch and publishes a DeviceFactorsEvent before committing. The running flag
 * and the lock tie start, stop and the worker thread's first check together.
 */
package com.valdanix.sds.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.listener.DeviceFactorsEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.file.FileChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.SmartLifecycle;

public class FlumeFileChannelWorker implements SmartLifecycle,Runnable,ApplicationEventPublisherAware {

    private final int dataDirCount;

    private FileChannel channel;

    private File baseDir;

    private File checkpointDir;

    private File[] dataDirs;

    private String dataDir;

    private File backupDir;

    @SuppressWarnings("unused")
    private File uncompressedBackupCheckpoint;

    @SuppressWarnings("unused")
    private File compressedBackupCheckpoint;

    private boolean enable;

    private long tlogLinger;

    private int bufferSize;

    /**
     * Null takes allowed per batch transaction; the check uses post-increment with ">", so with 20
     * the loop breaks on the 22nd counted null take.
     */
    private int emptyMaxAttempts = 20;

    private ApplicationEventPublisher eventPublisher;

    private AtomicBoolean running = new AtomicBoolean(false);

    private Lock lock = new ReentrantLock();

    private static final Logger logger = LoggerFactory.getLogger(FlumeFileChannelWorker.class);

    public FlumeFileChannelWorker(
            boolean enable,
            int dataDirCount,
            String tlogHome,
            long tlogLinger,
            int bufferSize
    ) {
        this.enable = enable;
        if (!enable) {
            logger.warn("Flume tlog disabled, NO DATA will be stored in database, such situation mainly used in dump data");
        }
        // A zero or negative count falls back to three data directories.
        this.dataDirCount = dataDirCount <= 0 ? 3 : dataDirCount;
        this.tlogLinger = tlogLinger;
        this.bufferSize = bufferSize;
        setup(tlogHome);
    }

    private void setup(String tlogHome) {
        if (Strings.isNullOrEmpty(tlogHome)) {
            baseDir = new File(new File(System.getProperty("java.io.tmpdir")), "sdslog");
        } else {
            baseDir = new File(tlogHome);
        }
        // mkdir only creates the last path element; the mkdirs calls below create any missing
        // parents, so this result only decides whether the info line is logged.
        boolean mkdir = baseDir.mkdir();
        if (mkdir) {
            logger.info("No tlog home directory exists, create a new directory");
        }
        checkpointDir = new File(baseDir, "chkpt");
        backupDir = new File(baseDir, "backup");
        uncompressedBackupCheckpoint = new File(backupDir, "checkpoint");
        compressedBackupCheckpoint = new File(backupDir, "checkpoint.snappy");
        // JUnit asserts throw AssertionError when a directory can neither be created nor already
        // exists, which aborts construction.
        Assert.assertTrue(checkpointDir.mkdirs() || checkpointDir.isDirectory());
        Assert.assertTrue(backupDir.mkdirs() || backupDir.isDirectory());
        dataDirs = new File[dataDirCount];
        dataDir = "";
        // Builds a comma-separated list of absolute paths, e.g. count 3 under /tmp/sdslog gives
        // "/tmp/sdslog/data1,/tmp/sdslog/data2,/tmp/sdslog/data3,".
        for (int i = 0; i < dataDirs.length; i++) {
            dataDirs[i] = new File(baseDir, "data" + (i + 1));
            Assert.assertTrue(dataDirs[i].mkdirs() || dataDirs[i].isDirectory());
            dataDir = dataDir + dataDirs[i].getAbsolutePath() + ",";
        }
        // Strips the trailing comma; dataDirCount is at least 1, so the string is never empty
        // here.
        dataDir = dataDir.substring(0, dataDir.length() - 1);
        // The channel is configured here but only started in start().
        channel = createFileChannel();
    }

    private Context createContext() {
        Context context = new Context();
        context.put("checkpointDir", checkpointDir.getAbsolutePath());
        if (backupDir != null) {
            context.put("backupCheckpointDir",
                    backupDir.getAbsolutePath());
        }
        context.put("dataDirs", dataDir);
        // Flume keep-alive is in seconds; capacity caps the events the channel holds at 10000.
        context.put("keep-alive", String.valueOf(1));
        context.put("capacity", String.valueOf(10000));
        return context;
    }

    private FileChannel createFileChannel() {
        FileChannel channel = new FileChannel();
        channel.setName("FileChannel-kafka");
        Context context = createContext();
        Configurables.configure(channel, context);
        return channel;
    }

    /**
     * All records go in one transaction: any failure rolls the whole list back and is only logged,
     * not rethrown. When disabled the call does nothing, and a stopped worker or closed channel
     * only logs a warning before trying anyway.
     */
    public void put(List<DeviceFactorsData> data) {
        if (!enable) {
            return;
        }
        FileChannel channel = this.channel;
        if (!isRunning()) {
            logger.warn("Flume work is not running");
        }
        if (!channel.isOpen()) {
            logger.warn("Channel is not open");
        }
        Transaction tx = channel.getTransaction();
        try {
            tx.begin();
            for (DeviceFactorsData datum : data) {
                String json = JSON.toJSONString(datum);
                channel.put(EventBuilder.withBody(json, StandardCharsets.UTF_8));
            }
            tx.commit();
        } catch (Exception e) {
            logger.error("put data error",e);
            tx.rollback();
        } finally {
            tx.close();
        }
    }

    @Override
    public void run() {
        FileChannel channel = this.channel;
        try {
            // start holds this lock while it launches the thread, so this check waits until start
            // has set the flag and started the channel.
            lock.lock();
            if (!isRunning()) {
                logger.warn("Flume worker not running");
                return;
            }
        } finally {
            lock.unlock();
        }
        // Each pass is one transaction; clearing the flag in stop ends the loop after the current
        // pass.
        while (isRunning()) {
            Transaction tx = channel.getTransaction();
            try {
                tx.begin();
                // Non-positive settings fall back to 1000 ms linger and batches of 60.
                long timeoutMs
                        = tlogLinger > 0 ? tlogLinger : 1000;
                int bufferSize = this.bufferSize > 0 ? this.bufferSize : 60;
                // The buffer is created on the first decoded event, so an empty pass publishes
                // nothing.
                List<DeviceFactorsData> buffer = null;
                long startMs = System.currentTimeMillis();
                int emptyTried = 0;
                Event event;
                // Collect events until the batch is full, the linger time is up or too many empty takes
                while (true) {
                    event = channel.take();
                    if (event != null) {
                        try {
                            DeviceFactorsData data = extractData(event);
                            if (buffer == null) {
                                buffer = new ArrayList<>(bufferSize);
                            }
                            buffer.add(data);
                        } catch (Exception e) {
                            // An unparsable event is taken and dropped, so it does not block the channel.
                            logger.error("drop unparsable event: " + new String(event.getBody(), StandardCharsets.UTF_8), e);
                        }
                    }
                    // While nothing is buffered, a null take sleeps for the linger and retries
                    // without counting; startMs stays fixed, so e.g. with 500 ms linger, a sleep
                    // and then one event, the timeout check below already fires and a batch of one
                    // is published.
                    if (event == null && buffer == null && tlogLinger > 0) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(tlogLinger);
                            continue;
                        } catch (InterruptedException e) {
                            // On interrupt the loop falls through to the empty-take count below.
                            e.printStackTrace();
                        }
                    }
                    if (event == null) {
                        if (emptyTried++ > emptyMaxAttempts) {
                            logger.trace("Null event reached max attempts");
                            break;
                        }
                    }
                    // Elapsed time is measured from the transaction start, sleeps included.
                    boolean timeout = startMs + timeoutMs - System.currentTimeMillis() < 0;
                    if (timeout) {
                        logger.trace("Time out for take event");
                        break;
                    }
                    if (buffer != null) {
                        if (buffer.size() >= bufferSize) {
                            logger.trace("Buffer size reached for take event");
                            break;
                        }
                    }
                }
                // Publishing happens before commit; with Spring's default synchronous multicaster
                // a listener exception reaches the catch below and rolls the taken events back
                // into the channel for the next pass.
                if (buffer != null) {
                    eventPublisher.publishEvent(new DeviceFactorsEvent(buffer));
                }
                tx.commit();
            } catch (Exception e) {
                logger.error("take data error", e);
                tx.rollback();
            } finally {
                tx.close();
            }
        }
    }

    /**
     * fastjson throws on malformed JSON; run catches that and drops the event.
     */
    private static DeviceFactorsData extractData(Event event) {
        DeviceFactorsData deviceFactorsData =
                JSON.parseObject(new String(event.getBody(), StandardCharsets.UTF_8), DeviceFactorsData.class);
        return deviceFactorsData;
    }

    @Override
    public boolean isAutoStartup() {
        // Spring starts this bean on context refresh without an explicit start call.
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        // The callback runs on the calling thread after the flag is cleared and the channel
        // stopped.
        stop();
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void start() {
        if (isRunning()) {
            logger.info("Flume worker already running");
            return;
        }
        try {
            lock.lock();
            FileChannel channel = this.channel;
            if (channel == null) {
                throw new IllegalStateException("No file channel found");
            }
            // The flag is set before the thread starts so run's first check passes.
            running.set(true);
            channel.start();
            Thread t = new Thread(this, "flume-inner");
            t.start();
            logger.info("Flume worker started");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        try {
            lock.lock();
            // The worker thread is not joined; it notices the cleared flag at its next loop check.
            running.set(false);
            FileChannel channel = this.channel;
            if (channel != null) {
                channel.stop();
                logger.info("Flume File Channel stopped");
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        // The highest phase makes Spring start this bean after other lifecycle beans and stop it
        // before them.
        return Integer.MAX_VALUE;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

}
