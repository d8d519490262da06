/*
 * Converts each stored device reading into a time-series record and makes sure a factor definition
 * exists for the reading's device type and factor code. apply looks the pair up through an
 * in-memory cache backed by the factor repository. If there is no definition, the lookup comes
 * back as null, and apply saves a placeholder definition through the factor service. The record
 * itself is built by copying fields from the reading.
 */
package com.valdanix.sds.job.transfer;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;
import com.valdanix.util.number.NumberUtil;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoToTsdbTransformer implements Function<DeviceDataModel, DeviceFactorData> {
    private static final Logger log = LoggerFactory.getLogger(MongoToTsdbTransformer.class);
    private static final String SPLIT = ":";
    /**
     * Sentinel that is cached for pairs with no definition, because a Guava loader may not return
     * null. It is recognised by identity, not by equals.
     */
    private static final DeviceFactorModel EMPTY = new DeviceFactorModel();

    /**
     * The cache is built without size or expiry limits, so a found definition stays cached for the
     * life of the instance. Only sentinel entries are ever invalidated.
     */
    private final LoadingCache<String, DeviceFactorModel> cache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, DeviceFactorModel>() {
                @Override
                public DeviceFactorModel load(String key) throws Exception {
                    // Splits the key that getDeviceFactorModel built back into its parts. For
                    // example, device type "T1" and code "F2" give the key "T1:F2", which splits
                    // into T1 and F2.
                    String[] items = key.split(SPLIT);
                    String deviceType = items[0];
                    String factorCode = items[1];
                    DeviceFactorModel deviceFactorModel =
                            deviceFactorRepository.findByFactorCode(factorCode, deviceType);
                    if (deviceFactorModel != null) {
                        return deviceFactorModel;
                    }
                    return EMPTY;
                }
            });

    /**
     * The loader reads this field only when the cache loads a key, and that happens after the
     * constructor has set it.
     */
    private IDeviceFactorRepository deviceFactorRepository;
    private DeviceFactorServiceImpl deviceFactorService;

    public MongoToTsdbTransformer(IDeviceFactorRepository deviceFactorRepository, DeviceFactorServiceImpl deviceFactorService) {
        this.deviceFactorRepository = deviceFactorRepository;
        this.deviceFactorService = deviceFactorService;
    }

    @Override
    public DeviceFactorData apply(DeviceDataModel model) {
        DeviceFactorModel deviceFactor = getDeviceFactorModel(model.getDeviceType(), model.getFactorCode());
        // Null means that no definition exists, which leads to a placeholder being saved. A failed
        // lookup returns the non-null sentinel, so no placeholder is saved for it.
        if (deviceFactor == null) {
            transformAndSaveFactorModel(model.getDeviceType(), model.getFactorCode());
            log.info("auto generated factor code record. deviceType:{}, factorCode:{}", model.getDeviceType(),
                    model.getFactorCode());
        }
        return toFactorData(model);
    }

    private DeviceFactorData toFactorData(DeviceDataModel model) {
        DeviceFactorData data = new DeviceFactorData();
        data.setId(model.getId());
        data.setDeviceFactorCode(model.getFactorCode());
        data.setDeviceFactorValue(model.getOriginalValue());
        // Objects.equals treats two nulls as equal. The corrected value is therefore set, and
        // passed through NumberUtil, only when it differs from the original.
        if (!Objects.equals(model.getCorrectValue(), model.getOriginalValue())) {
            data.setCorrectedFactorValue(NumberUtil.convertDouble(model.getCorrectValue()));
        }
        data.setAcquisitionDatetime(model.getCreateDatetime());
        data.setDeviceId(model.getDeviceId());
        data.setDeviceType(model.getDeviceType());
        return data;
    }

    /**
     * Saves a placeholder named AUTO_GENERATE with factor type 0 and both timestamps set to now.
     * It does not touch the cache, so the next lookup for the pair reloads from the repository.
     */
    private void transformAndSaveFactorModel(String deviceType, String factorCode) {
        DeviceFactor model = new DeviceFactor();
        model.setDeviceType(deviceType);
        model.setFactorCode(factorCode);
        model.setCreateDatetime(new Date());
        model.setLastModifyDatetime(new Date());
        model.setFactorType(0);
        model.setName("AUTO_GENERATE");
        deviceFactorService.saveDeviceFactor(model);
    }

    private DeviceFactorModel getDeviceFactorModel(String deviceType, String factorCode) {
        String key = Joiner.on(SPLIT).join(deviceType, factorCode);
        try {
            DeviceFactorModel model = cache.get(key);
            if (model != EMPTY) {
                return model;
            }
            // Dropping the sentinel makes the next lookup query the repository again, so a
            // definition saved after this call is picked up.
            cache.invalidate(key);
            return null;
        } catch (ExecutionException e) {
            log.error("获取设备因子异常", e);
        }
        return EMPTY;
    }
}
