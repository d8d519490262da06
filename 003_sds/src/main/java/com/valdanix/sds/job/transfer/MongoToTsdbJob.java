/*
 * Keeps the time-series store filled from MongoDB in two directions at once, starting from the
 * first record created after a fixed timestamp. On startup init builds a cache of factor
 * definitions and starts two fetchers on a pool. The upward fetcher pages forward through record
 * ids and the backward fetcher pages back to the oldest record. Each pass takes the direction's
 * Redis lock, reads the saved id from Redis and loads up to limit records. Transfer converts and
 * saves them, and then the new boundary id is written back, so progress survives restarts and is
 * shared between instances.
 */
package com.valdanix.sds.job.transfer;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.lock.RedisLock;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 从mongodb导入数据到tsdb
 */
public class MongoToTsdbJob {

    private final Logger log = LoggerFactory.getLogger(MongoToTsdbJob.class);

    /**
     * Joins and splits the cache key "deviceType:factorCode". A colon inside the device type would
     * shift the split parts.
     */
    private static final String SPLIT = ":";

    /**
     * The upward and backward directions each keep their own Redis progress id and lock, so the
     * two fetchers never block each other.
     */
    private static final String UPWARD_KEY = "sds:transfer:tsdb:upward:id";
    private static final String UPWARD_LOCK = "sds:transfer:tsdb:upward:lock";

    private static final String BACKWARD_KEY = "sds:transfer:tsdb:backward:id";
    private static final String BACKWARD_LOCK = "sds:transfer:tsdb:backward:lock";


    @Autowired
    private IDeviceFactorDataRepository mongoDataRepository;
    @Autowired
    private TsdbDeviceFactorDataRepository tsdbDataRepository;
    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;
    @Autowired
    private DeviceFactorServiceImpl deviceFactorService;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private RedisLock redisLock;


    /**
     * The two fetchers occupy the two core threads, and the pool grows only after its 1024-slot
     * queue is full.
     */
    private static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("MongoToTsdbJob-pool-%d").build();
    // 线程池
    private final ExecutorService executorService = new ThreadPoolExecutor(2, 40,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024), namedThreadFactory);

    /**
     * Maps "deviceType:factorCode" to the factor definition. It has no size or time bound, so
     * entries stay until invalidated.
     */
    private LoadingCache<String, DeviceFactorModel> cache;

    /**
     * Stands in for a missing factor, since a cache loader may not return null. Lookups compare
     * against it by identity.
     */
    private DeviceFactorModel empty = new DeviceFactorModel();

    // 首次运行时查找起始数据的时间戳（毫秒）
    private Long startTime = 1541417028000L;

    /**
     * 执行初始化，向前扫描和向后扫描两个线程
     */
    @PostConstruct
    public void init(){
        // Built here and not at field initialisation, because the loader uses the injected
        // deviceFactorRepository.
        this.cache = CacheBuilder.newBuilder()
                .build(new CacheLoader<String, DeviceFactorModel>() {
                    @Override
                    public DeviceFactorModel load(String key) throws Exception {

                        String [] items = key.split(SPLIT);
                        String deviceType = items[0];
                        String factorCode = items[1];

                        DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
                        if(deviceFactorModel != null){
                            return deviceFactorModel;
                        }

                        return empty;
                    }
                });

        // Both fetchers start from the same startTime and run until interrupted. The backward one
        // also stops when it reaches the oldest record.
        executorService.execute(new DeviceDataUpwardFetcher(startTime));
        executorService.execute(new DeviceDataBackwardFetcher(startTime));
    }

    /**
     * 转换器
     */
    class Transfer{
        /**
         * Turns one page of records into DeviceFactorData and saves them, retrying until the save
         * succeeds.
         */
        public void transfer(List<DeviceDataModel> models){
            List<DeviceFactorData> data = Lists.newLinkedList();
            for(DeviceDataModel model: models){
                DeviceFactorModel deviceFactor = getDeviceFactorModel(model.getDeviceType(), model.getFactorCode());
                // An unknown factor is created on the spot. The record is still transferred on
                // this pass.
                if(deviceFactor == null){
                    generateFactorModel(model.getDeviceType(), model.getFactorCode());
                    log.info("deviceType:{},factorcode:{}",model.getDeviceType(),model.getFactorCode());
                }
                // Records without a corrected value are skipped, although their factor is still
                // created if missing.
                if(StringUtils.isBlank(model.getCorrectValue())){
                    continue;
                }
                data.add(toFactorData(model));
            }
            // Retries every second with no limit, so a page is never dropped. The fetcher does not
            // move its Redis id until this returns.
            while (true){
                try{
                    tsdbDataRepository.saveDataFactorData(data);
                    break;
                }catch (Exception e){
                    log.error("保存数据到tsdb出错", e);
                    try {
                        Thread.sleep(1000L);
                    }catch (InterruptedException e1){
                        // Keeps the interrupt flag and throws, so the fetcher's catch logs the
                        // error and its loop then exits without saving the id.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e1);
                    }
                }
            }
        }


        /**
         * 生成对应的因子
         */
        private void generateFactorModel(String deviceType, String factorCode){
            // Both timestamps are set to now and the name to AUTO_GENERATE. The factor is saved
            // through the service, not the repository.
            DeviceFactor model = new DeviceFactor();
            model.setDeviceType(deviceType);
            model.setFactorCode(factorCode);
            model.setCreateDatetime(new Date());
            model.setLastModifyDatetime(new Date());
            model.setFactorType(0);
            model.setName("AUTO_GENERATE");
            deviceFactorService.saveDeviceFactor(model);
        }


        /**
         * Returns the factor, or null when it does not exist or loading failed.
         */
        private DeviceFactorModel getDeviceFactorModel(String deviceType, String factor){
            String key = Joiner.on(SPLIT).join(deviceType, factor);
            try {
                DeviceFactorModel model = cache.get(key);
                if(model != empty){
                    return model;
                }
                // Dropping the sentinel makes the next lookup query the repository again, so a
                // factor created in the meantime is found.
                cache.invalidate(key);
            } catch (ExecutionException e) {
                log.error("获取设备因子异常", e);
                return null;
            }
            return null;
        }

        private DeviceFactorData toFactorData(DeviceDataModel model){
            DeviceFactorData data = new DeviceFactorData();
            data.setDeviceFactorCode(model.getFactorCode());
            data.setDeviceFactorValue(getValue(model.getCorrectValue()));
            data.setAcquisitionDatetime(model.getCreateDatetime());
            data.setDeviceId(model.getDeviceId());
            data.setDeviceType(model.getDeviceType());
            return data;
        }

        /**
         * Numeric text becomes a Double and anything else stays a string. For example, "12.5"
         * gives 12.5 and "N/A" gives "N/A".
         */
        private Object getValue(String value){
            try{
                return Double.parseDouble(value);
            }catch (Exception e){
                return value;
            }
        }
    }


    /**
     * 抓取设备数据
     */
    class DeviceDataFetcher{
        /**
         * Holds the shared logic for both fetchers: finding the start id, saving progress in Redis
         * and sleeping in a way that can be interrupted.
         */
        protected Long startTime;
        protected Transfer transfer;


        public DeviceDataFetcher(Long startTime, Transfer transfer) {
            this.startTime = startTime;
            this.transfer = transfer;
        }

        /**
         * 从redis获取数据，没有时从mongodb查找起始数据
         */
        protected String getId(String key) {
            // A saved id in Redis wins. Otherwise this polls MongoDB every 500 ms for the first
            // record created since startTime, blocking until one exists or the thread is interrupted.
            String id = redisTemplate.opsForValue().get(key);
            while (id == null && !Thread.currentThread().isInterrupted()) {
                List<DeviceDataModel> models = mongoDataRepository.listOfData(startTime, System.currentTimeMillis(), 1, 1);
                if (models.size() > 0) {
                    id = models.get(0).getId();
                }
                sleepMillis(500L);
            }
            return id;
        }

        /**
         * Overwrites the direction's progress id, so the next pass starts from this record.
         */
        protected void cacheId(String key, String id){
            redisTemplate.opsForValue().set(key, id);
        }

        protected void sleepMillis(long millis){
            try{
                // An interruption ends the sleep early and is kept on the thread, so the caller can stop.
                Thread.sleep(millis);
            } catch(InterruptedException e){
                Thread.currentThread().interrupt();

            }
        }

    }

    /**
     * 抓取器，向前
     */
    class  DeviceDataUpwardFetcher extends DeviceDataFetcher implements Runnable{


        public DeviceDataUpwardFetcher(Long startTime) {
            super(startTime, new Transfer());
        }

        @Override
        public void run() {
            // When the lock is held elsewhere, the loop tries again at once.
            while (!Thread.currentThread().isInterrupted()){
                try {
                    if(redisLock.tryLock(UPWARD_LOCK)){
                        try{
                            String id = getId(UPWARD_KEY);
                            // getId returns null only after an interrupt, so continue leads
                            // straight to the loop's exit check.
                            if(id == null){
                                continue;
                            }

                            // The query includes the saved id, so each page starts with the record
                            // that ended the previous page. For example, saved X gives [X, A, B],
                            // and B is saved next.
                            List<DeviceDataModel> models = mongoDataRepository.listGteId(id, limit, "asc");

                            if(models.size() == 0){
                                sleepMillis(500);
                                continue;
                            }

                            DeviceDataModel model = models.get(models.size() - 1);
                            String nextId = model.getId();

                            // Only the saved record came back, so there is nothing new yet. The
                            // fetcher waits 500 ms before checking again.
                            if(id.equals(nextId)){
                                sleepMillis(500);
                                continue;
                            }

                            transfer.transfer(models);

                            // The id is written only after the save succeeds. A failed or
                            // interrupted pass rereads the same page.
                            cacheId(UPWARD_KEY, model.getId());

                        }finally {
                            // Released in finally, so an exception does not leave the lock held.
                            redisLock.release(UPWARD_LOCK);
                        }
                    }
                }catch (Exception e){
                    // Errors are logged and the loop tries again on its next pass.
                    log.error("向前导入tsdb数据异常", e);
                }
            }
        }
    }

    /**
     * 抓取器，向后
     */
    class  DeviceDataBackwardFetcher extends DeviceDataFetcher implements Runnable{

        public DeviceDataBackwardFetcher(Long startTime) {
            super(startTime, new Transfer());
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()){
                try {
                    if(redisLock.tryLock(BACKWARD_LOCK)){
                        try{
                            String id = getId(BACKWARD_KEY);
                            if(id == null){
                                continue;
                            }

                            // Descending order puts the oldest record of the page last, and that
                            // record becomes the next starting id.
                            List<DeviceDataModel> models = mongoDataRepository.listLteId(id, limit, "desc");

                            if(models.size() == 0){
                                // Nothing older remains, so this fetcher ends for good.
                                log.error("数据向后传输完毕");
                                return;
                            }

                            DeviceDataModel model = models.get(models.size() - 1);
                            String nextId = model.getId();

                            if(id.equals(nextId)){
                                log.error("数据向后传输完毕");
                                return;
                            }

                            transfer.transfer(models);

                            // The next page starts at this older id, which is included again.
                            cacheId(BACKWARD_KEY, model.getId());

                        }finally {
                            redisLock.release(BACKWARD_LOCK);
                        }
                    }
                }catch (Exception e){
                    log.error("向后导入tsdb数据异常", e);
                }
            }
        }
    }

    /**
     * 销毁方法
     */
    @PreDestroy
    public void predestory(){
        // shutdownNow interrupts the running fetchers, which stop at their next check.
        executorService.shutdownNow();
    }

    private int limit = 1000;

}
