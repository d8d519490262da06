/*
 * Converts a stored device reading back into a DeviceFactorData and registers a placeholder factor
 * configuration the first time a device type and factor code pair has none. Factor lookups go
 * through an unbounded Guava cache keyed "deviceType:factorCode". A miss is cached as the EMPTY
 * sentinel and then invalidated, so a missing pair is queried again on every call.
 */
package com.valdanix.sds.transformer;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.util.number.NumberUtil;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function：将mongo的设备的数据转换成设备的数据格式
 */
public class MongoToTsdbTransformer implements Function<DeviceDataModel, DeviceFactorData> {
    private static final Logger log = LoggerFactory.getLogger(MongoToTsdbTransformer.class);

    private static final String SPLIT = ":";
    /**
     * Sentinel for "no record", needed because a Guava CacheLoader may not return null.
     */
    private static final DeviceFactorModel EMPTY = new DeviceFactorModel();

    private final LoadingCache<String, DeviceFactorModel> cache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, DeviceFactorModel>() {
                @Override
                public DeviceFactorModel load(String key) throws Exception {
                    // Neither deviceType nor factorCode may contain ':', or the split passes the
                    // wrong parts to the lookup.
                    String[] items = key.split(SPLIT);
                    String deviceType = items[0];
                    String factorCode = items[1];
                    DeviceFactorModel deviceFactorModel = deviceFactorRepository.findByFactorCode(deviceType, factorCode);
                    if (deviceFactorModel != null) {
                        return deviceFactorModel;
                    }
                    return EMPTY;
                }
            });
    private IDeviceFactorRepository deviceFactorRepository;
    private DeviceFactorServiceImpl deviceFactorService;

    public MongoToTsdbTransformer(IDeviceFactorRepository deviceFactorRepository, DeviceFactorServiceImpl deviceFactorService) {
		this.deviceFactorRepository = deviceFactorRepository;
		this.deviceFactorService = deviceFactorService;
	}

	@Override
    public DeviceFactorData apply(DeviceDataModel model) {
        String deviceType = model.getDeviceId().substring(0, 5);
        DeviceFactorModel deviceFactor = getDeviceFactorModel(deviceType, model.getFactorCode());
        // Only a null from getDeviceFactorModel triggers creation. A lookup error returns EMPTY
        // and skips creation, and the reading is converted either way.
        if (deviceFactor == null) {
            transformAndSaveFactorModel(deviceType, model.getFactorCode());
            log.info("auto generated factor code record. deviceType:{}, factorCode:{}", deviceType, model.getFactorCode());
        }
        return toFactorData(model);
    }

    /**
     * mongo模型转tsdb模型
     *
     * @param model mongo模型
     * @return tsdb模型
     */
    private DeviceFactorData toFactorData(DeviceDataModel model) {
        DeviceFactorData data = new DeviceFactorData();
        data.setId(model.getId());
        data.setDeviceFactorCode(model.getFactorCode());
        data.setDeviceFactorValue(model.getOriginalValue());
        // The corrected value is set only when the two strings differ. Objects.equals treats two
        // nulls as equal, so an unchanged reading leaves it unset.
        if(!Objects.equals(model.getCorrectValue(), model.getOriginalValue())) {
        	data.setCorrectedFactorValue(NumberUtil.convertDouble(model.getCorrectValue()));
        }
        data.setAcquisitionDatetime(model.getCreateDatetime());
        data.setDeviceId(model.getDeviceId());
        return data;
    }

    /**
     * 转换为因子对象并保存到数据库
     *
     * @param deviceType 设备类型
     * @param factorCode 设备因子
     */
    private void transformAndSaveFactorModel(String deviceType, String factorCode) {
        DeviceFactor model = new DeviceFactor();
        model.setDeviceType(deviceType);
        model.setFactorCode(factorCode);
        model.setCreateDatetime(new Date());
        model.setLastModifyDatetime(new Date());
        model.setFactorType(0);
        model.setName("AUTO_GENERATE");

        // The new record is written through deviceFactorService, not the cache, and the next
        // lookup reloads it from the repository.
        deviceFactorService.saveDeviceFactor(model);
    }

    /**
     * 获取设备因子对象
     *
     * @param deviceType 设备类型
     * @param factorCode 因子编码
     * @return 模型
     */
    private DeviceFactorModel getDeviceFactorModel(String deviceType, String factorCode) {
        String key = Joiner.on(SPLIT).join(deviceType, factorCode);
        try {
            DeviceFactorModel model = cache.get(key);
            // Identity comparison works because the loader returns the single EMPTY instance.
            if (model != EMPTY) {
                return model;
            } else {
                // Dropping the sentinel means the pair is looked up afresh next time, for example
                // after transformAndSaveFactorModel has stored it.
                cache.invalidate(key);
                return null;
            }
        } catch (ExecutionException e) {
            log.error("获取设备因子异常", e);
        }
        return EMPTY;
    }
}
