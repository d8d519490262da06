package com.valdanix.sds.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.sds.factor.dao.IDeviceFactorStatisticsConfigDao;
import com.valdanix.sds.factor.model.DeviceFactorStatisticsConfigModel;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 因子统计开关缓存: whether the hour/day summaries are kept for a factor of a device, as set
 * through the statistics config. A device/factor without a config, or with the switch off, gives
 * false.
 */
@Component
public class FactorsStatisticsCache {

    private static final String SPLIT = ":";

    @Autowired
    private IDeviceFactorStatisticsConfigDao statisticsConfigDao;

    /**
     * Entries expire 30 seconds after loading, so a changed switch takes effect within 30 seconds.
     */
    private Cache<String, Boolean> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .concurrencyLevel(16)
            .maximumSize(100000)
            .build();

    /**
     * Never null.
     */
    @SneakyThrows
    public Boolean get(String deviceId, String factorCode) {
        return cache.get(deviceId + SPLIT + factorCode, () -> {
            DeviceFactorStatisticsConfigModel config = statisticsConfigDao.findByDeviceIdAndFactorCode(deviceId, factorCode);
            return config != null && Boolean.TRUE.equals(config.getEnableStatistics());
        });
    }
}
