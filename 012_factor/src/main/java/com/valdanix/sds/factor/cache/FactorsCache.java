/*
 * Resolves a device factor model from a device type and factor code through a Guava loading cache
 * backed by the repository. get joins both parts into one key, and the loader splits that key back
 * apart. The loader queries the exact code first, then retries with any trailing numeric suffix
 * removed. Entries expire 30 seconds after loading, and at most 100000 are held.
 */
package com.valdanix.sds.factor.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactorsCache {
    private Logger logger = LoggerFactory.getLogger(FactorsCache.class);

    /**
     * Matches a code that ends in a hyphen and digits, and captures the part before them; the
     * greedy group keeps earlier hyphens, so "pump-a-3" gives "pump-a".
     */
    private static final Pattern DYNAMIC_PATTERN = Pattern.compile("^([\\w|-]+)-\\d+$");

    private static final String SPLIT = ":";

    /**
     * Returned on every miss because a Guava loader must not return null; all callers share this
     * one instance, and it is cached like a real result.
     */
    private DeviceFactorModel emptyDeviceFactorModel = new DeviceFactorModel();

    @Autowired
    private IDeviceFactorRepository deviceFactorRepository;

    // 内部缓存
    private LoadingCache<String, DeviceFactorModel> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .concurrencyLevel(16)
            .maximumSize(100000)
            .build(new CacheLoader<String, DeviceFactorModel>() {
                @Override
                public DeviceFactorModel load(String key) throws Exception {
                    String[] keys = splitKey(key);
                    String deviceType = keys[0];
                    String factorCode = keys[1];

                    DeviceFactorModel model = deviceFactorRepository.findByFactorCode(deviceType, factorCode);

                    if (model == null) {
                        logger.warn("No device factor model found, try dynamic. deviceType:{} factorCode:{}", deviceType, factorCode);
                        // Fallback: "temp-2" is retried as "temp", while a code with no numeric
                        // suffix is retried unchanged.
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

    private String getKey(String deviceType, String factorCode) {
        return deviceType + SPLIT + factorCode;

    }

    /**
     * Splits at the first colon, so a device type must not contain one, while a factor code may.
     */
    private String[] splitKey(String key) {
        int splitIndex = key.indexOf(SPLIT);

        String deviceType = key.substring(0, splitIndex);
        String factorCode = key.substring(splitIndex + 1);

        return new String[] {deviceType, factorCode};
    }

    // 动态指标编码（如 xxx-1）去掉末尾的序号
    private String getFactorCode(String factorCode) {
        Matcher matcher = DYNAMIC_PATTERN.matcher(factorCode);

        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return factorCode;
        }
    }

    /**
     * SneakyThrows lets the checked ExecutionException from cache.get propagate without being
     * declared.
     */
    @SneakyThrows
    public DeviceFactorModel get(String deviceType, String factorCode) {
        return cache.get(getKey(deviceType, factorCode));
    }
}
