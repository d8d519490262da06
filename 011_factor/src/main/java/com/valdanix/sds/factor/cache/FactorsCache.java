/*
 * Serves device factor definitions by device type and factor code from a Guava loading cache that
 * queries the repository on a miss. get joins both parts into one colon key, and the loader splits
 * it back apart. A code with a numeric suffix is retried without it, and a final miss caches a
 * shared empty model until the entry expires. init must run before get.
 */
package com.valdanix.sds.factor.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.factor.config.SdsFactorConfig;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 设备因子缓存：deviceType + factorCode ----> deviceFactorModel
 */
@Component
public class FactorsCache {
    private Logger logger = LoggerFactory.getLogger(FactorsCache.class);

    /**
     * Matches codes ending in a hyphen and digits; the greedy group keeps everything before the
     * last such suffix, so a-b-3 gives a-b and x-1-2 gives x-1.
     */
    private static final Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");

    private static final String SPLIT = ":";

    /**
     * Returned for lookups that find nothing, because a LoadingCache loader may not return null;
     * every miss shares this one instance, whose id is null.
     */
    private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();

    @Autowired
    private SdsFactorConfig factorConfig;

    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;

    private LoadingCache<String, DeviceFactorModel> cache = null;

    @PostConstruct
    public void init() {
        // Entries expire the configured number of seconds after loading, and at most 100000 keys
        // are held.
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(factorConfig.getCacheExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                .concurrencyLevel(16)
                .maximumSize(100000)
                .build(new CacheLoader<>() {
                    @Override
                    public DeviceFactorModel load(String key) throws Exception {
                        String[] keys = splitKey(key);
                        String deviceType = keys[0];
                        String factorCode = keys[1];
                        logger.warn("deviceType:{} factorCode:{} cache not found,execute load", deviceType, factorCode);
                        DeviceFactorModel model = deviceFactorRepository.findByFactorCode(deviceType, factorCode);
                        if (model == null) {
                            logger.warn("No device factor model found, try dynamic. deviceType:{} factorCode:{}", deviceType, factorCode);
                            // The cache key still holds the full code, so temp-1 and temp-2 each
                            // get their own entry pointing to the model found under temp.
                            factorCode = getFactorCode(factorCode);
                            model = deviceFactorRepository.findByFactorCode(deviceType, factorCode);
                        }
                        if (model == null) {
                            logger.warn("No device factor model found with dynamic. deviceType:{} factorCode:{}", deviceType, factorCode);
                            model = emptyDeviceFactorModel;
                        }
                        return model;
                    }
                });
    }

    private String getKey(String deviceType, String factorCode) {
        return deviceType + SPLIT + factorCode;
    }

    private String[] splitKey(String key) {
        // Splits at the first colon, so a device type must not contain one, while colons inside
        // the factor code survive.
        int splitIndex = key.indexOf(SPLIT);
        String deviceType = key.substring(0, splitIndex);
        String factorCode = key.substring(splitIndex + 1);
        return new String[]{deviceType, factorCode};
    }

    // 动态因子编码（如 xxx-1）去掉数字后缀
    private String getFactorCode(String factorCode) {
        Matcher matcher = DYNAMIC_PATTERN.matcher(factorCode);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return factorCode;
    }

    @SneakyThrows
    public DeviceFactorModel get(String deviceType, String factorCode) {
        return cache.get(getKey(deviceType, factorCode));
    }
}
