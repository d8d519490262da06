/*
 * Serves each device's filtering configuration from a Guava cache keyed by device code, whose
 * loader wraps the stored row in a FilterChecker, or an empty checker when the device has none.
 * getFilter asks the checker whether a factor needs filtering and, if so, takes the filter for the
 * configured filtering type from FilterManager. save stores a config as an update of the device's
 * existing row when one exists.
 */
package com.valdanix.sds.service.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.dao.normal.IDeviceFilteringConfigRepository;
import com.valdanix.sds.filtering.FilterChecker;
import com.valdanix.sds.filtering.FilterManager;
import com.valdanix.sds.filtering.IFilter;
import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;
import com.valdanix.sds.service.IDeviceFilteringConfigService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceFilteringConfigServiceImpl implements IDeviceFilteringConfigService {
    @Autowired
    private FilterManager filterManager;
    @Autowired
    private IDeviceFilteringConfigRepository repository;
    /**
     * Entries expire 5 seconds after loading, so a save reaches readers within that time. The
     * loader returns an empty checker rather than null, which Guava does not allow.
     */
    private LoadingCache<String, FilterChecker> cache = CacheBuilder.newBuilder().maximumSize(100000).expireAfterWrite(5, TimeUnit.SECONDS).build(new CacheLoader<String, FilterChecker>() {
        @Override
        public FilterChecker load(String key) throws Exception {
            DeviceFilteringConfigModel model = repository.findFirstByDeviceCode(key);
            if(model == null){
                return FilterChecker.emptyChecker();
            }

            return FilterChecker.newChecker(model);
        }
    });

    @Override
    public DeviceFilteringConfigModel getByDeviceCode(String deviceCode) {
        FilterChecker checker = getChecker(deviceCode);
        if(checker == null){
            return null;
        }
        return checker.getModel();
    }

    private FilterChecker getChecker(String deviceCode) {
        // Any load failure is swallowed and reported as null, which both callers turn into a null
        // result.
        try {
            return cache.get(deviceCode);
        } catch (Exception e) {
            //什么都不做
            return null;
        }
    }

    @Override
    public void save(DeviceFilteringConfigModel model) {
        DeviceFilteringConfigModel deviceFilteringConfigModel = repository.findFirstByDeviceCode(model.getDeviceCode());
        if(deviceFilteringConfigModel != null){
            // Copying the stored id makes save overwrite the device's first matching row instead
            // of adding another.
            model.setId(deviceFilteringConfigModel.getId());
        }
        repository.save(model);
    }

    @Override
    public IFilter getFilter(String deviceCode, String factorCode) {
        FilterChecker checker = getChecker(deviceCode);
        if (checker == null) {
            return null;
        }
        if (checker.checkNeedFilter(factorCode)) {
            return filterManager.getFilter(checker.getModel().getFilteringType());
        }
        return null;
    }
}
