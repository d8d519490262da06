/*
 * Serves per-device filtering configuration through a Guava LoadingCache. The cache loads each
 * device code's repository record into a FilterChecker and keeps it for 5 s after loading. Lookups
 * and getFilter read only the cache, while save writes to the repository and leaves cache entries
 * alone, so a saved change takes effect within about 5 s.
 */
package com.valdanix.sds.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.dao.IDeviceFilteringConfigRepository;
import com.valdanix.sds.factor.filtering.FilterChecker;
import com.valdanix.sds.factor.filtering.FilterManager;
import com.valdanix.sds.factor.filtering.IFilter;
import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceFilteringConfigServiceImpl implements IDeviceFilteringConfigService {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceFilteringConfigServiceImpl.class);


    @Autowired
    private FilterManager filterManager;

    @Autowired
    private IDeviceFilteringConfigRepository repository;

    /**
     * The loader reads repository only on a cache get, after injection, so this field initializer
     * can refer to it. At most 100000 device codes are held.
     */
    private LoadingCache<String, FilterChecker> cache = CacheBuilder.newBuilder().maximumSize(100000)
            .expireAfterWrite(5, TimeUnit.SECONDS).build(new CacheLoader<String, FilterChecker>() {
                @Override
                public FilterChecker load(String key) throws Exception {
                    DeviceFilteringConfigModel model = repository.findFirstByDeviceCode(key);
                    if (model == null) {
                        // A missing configuration maps to an empty checker because a LoadingCache
                        // loader may not return null.
                        return FilterChecker.emptyChecker();
                    }
                    return FilterChecker.newChecker(model);
                }
            });

    @Override
    public DeviceFilteringConfigModel getByDeviceId(String deviceCode) {
        FilterChecker checker = getChecker(deviceCode);
        if (checker == null) {
            return null;
        }
        return checker.getModel();
    }

    /**
     * 根据设备id获取checker
     *
     * @param deviceCode 设备id
     * @return checker
     */
    private FilterChecker getChecker(String deviceCode) {
        try {
            return cache.get(deviceCode);
        } catch (Exception e) {
            // Loader failures surface as an exception from get. They are logged and become null
            // for callers.
            LOG.error(e.toString(), e);
        }
        return null;
    }

    @Override
    public void save(DeviceFilteringConfigModel model) {
        DeviceFilteringConfigModel deviceFilteringConfigModel = repository.findFirstByDeviceCode(model.getDeviceCode());
        if (deviceFilteringConfigModel != null) {
            // Copies the stored id so that save targets the record already found for this device
            // code.
            model.setId(deviceFilteringConfigModel.getId());
        }
        repository.save(model);
    }

    public IFilter getFilter(String deviceCode, String factorCode) {
        FilterChecker checker = getChecker(deviceCode);
        if (checker == null) {
            return null;
        }
        if (checker.checkNeedFilter(factorCode)) {
            // A filter is returned only when the checker marks this factor. Otherwise, or when
            // loading failed, the result is null.
            return filterManager.getFilter(checker.getModel().getFilteringType());
        }
        return null;
    }
}
