/*
 * Turns one device's batch of raw factor readings into DeviceDataModel records, computing each
 * record's corrected value from the factor's configured formula, and then updates the device's
 * cached attribute values. apply first builds a map from factor code to numeric value over the
 * whole batch. It then runs dto2Model on each reading with that map as the formula arguments.
 * Finally it calls refreshCache, but only when the device's attribute entry already exists in the
 * central cache and at least one record was built.
 */
package com.valdanix.sds.job.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.job.formula.ExpressionUtils;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.number.NumberUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.keyvalue.AbstractKeyValue;
import org.apache.commons.collections4.keyvalue.DefaultKeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DeviceFactorDataToModelTransformer implements Function<DeviceFactorsData, List<DeviceDataModel>> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataToModelTransformer.class);

    private ICentralCacheService centralCacheService;
    private DeviceFactorServiceImpl deviceFactorService;

    public DeviceFactorDataToModelTransformer(ICentralCacheService centralCacheService, DeviceFactorServiceImpl deviceFactorService) {
        this.centralCacheService = centralCacheService;
        this.deviceFactorService = deviceFactorService;
    }

    @Override
    public List<DeviceDataModel> apply(DeviceFactorsData deviceFactorsData) {
        List<DeviceFactorData> deviceFactorDataList = deviceFactorsData.getDeviceFactorDataList();
        // A null or empty batch returns a new empty list and leaves the cache untouched.
        if (deviceFactorDataList == null || deviceFactorDataList.isEmpty()) {
            logger.warn("device factor data is empty, not need to save ");
            return Lists.newArrayList();
        }

        List<DeviceDataModel> deviceDataModelList = Lists.newArrayList();

        // Entries with no code, or with a value that NumberUtil turns into null, are left out.
        // When a code repeats, the first value is kept, so for A=1 and A=2 the formula sees A=1.
        Map<String, Double> factorDataMap = deviceFactorDataList.stream()
        .filter(model -> model != null && model.getDeviceFactorCode() != null)
        .map(data -> new DefaultKeyValue<>(data.getDeviceFactorCode(), NumberUtil.numberStringToDouble(data.getDeviceFactorValue())))
        .filter(kv -> kv.getValue() != null)
        .collect(Collectors.toMap(AbstractKeyValue::getKey, AbstractKeyValue::getValue
                , (oldVal, newVal) -> oldVal));

        deviceFactorDataList.forEach(factorData -> {
            // isSkip is passed as false, so every reading goes through the factor lookup and the
            // formula. A null result means an unknown factor, and that reading is dropped.
            DeviceDataModel deviceDataModel = dto2Model(factorData, false, factorDataMap);
            if (deviceDataModel != null){
                deviceDataModelList.add(deviceDataModel);
            }
        });
        // 刷新缓存
        if (centralCacheService.containsKey(CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceFactorsData.getDeviceCode()))
                && !CollectionUtils.isEmpty(deviceDataModelList)){
            refreshCache(deviceFactorsData.getDeviceCode(), deviceDataModelList);
        }
        return deviceDataModelList;
    }

    /**
     * dto转model
     */
    private DeviceDataModel dto2Model(DeviceFactorData deviceFactorData, boolean isSkip, Map<String,Double> arguments) {
        String deviceType = deviceFactorData.getDeviceType();
        String correctValue = null;
        if(!isSkip){
            String factorCode = deviceFactorData.getDeviceFactorCode();
            // The factor definition is looked up by both code and device type. Without one, the
            // reading produces no record.
            DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(factorCode, deviceType);
            if (deviceFactor == null){
                logger.debug("因子CODE=[{}]，DEVICE TYPE=[{}]不存在。", factorCode, deviceType);
                return null;
            }

            String formula = deviceFactor.getFormula();

            if (StringUtils.hasText(formula)) {
                try {
                    // The whole batch map is the argument set, so a formula can use any factor
                    // code read in the same batch. For the formula A * 2 with A=1.5, the corrected
                    // value is "3.0".
                    double correctValue1 = ExpressionUtils.simpleEvaluate(formula, arguments);
                    correctValue = Double.toString(correctValue1);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("因子转换失败，公式：{}，因子值：{}，异常原因：{}", formula, arguments, e.getMessage());
                }
            }
        }
        if (correctValue == null){
            // With no formula, or a failed one, the corrected value equals the original value
            // string.
            correctValue = String.valueOf(deviceFactorData.getDeviceFactorValue());
        }
        DeviceDataModel deviceDataModel = new DeviceDataModel();
        deviceDataModel.setDeviceId(deviceFactorData.getDeviceId());
        deviceDataModel.setFactorCode(deviceFactorData.getDeviceFactorCode());
        deviceDataModel.setDeviceType(deviceType);
        deviceDataModel.setCorrectValue(correctValue);
        deviceDataModel.setOriginalValue(String.valueOf(deviceFactorData.getDeviceFactorValue()));
        deviceDataModel.setCreateDatetime(deviceFactorData.getAcquisitionDatetime());
        return deviceDataModel;
    }

    /**
     * 刷新属性缓存
     * @param deviceCode
     * @param deviceDataList
     */
    private void refreshCache(String deviceCode, List<DeviceDataModel> deviceDataList){
        String deviceAttributeKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
        for (DeviceDataModel deviceDataModel : deviceDataList) {
            Map<String, Object> value =
                    centralCacheService.getMapField(deviceAttributeKey, deviceDataModel.getFactorCode(), Map.class);
            if(value != null){
                Long createDatetime = (Long) value.get("createDatetime");
                // The cached entry is replaced when its timestamp lies more than 8 hours
                // (28,800,000 ms) ahead of now, or when this reading is newer. For example, with a
                // cached value of 1000, a reading of 2000 updates the cache and a reading of 500
                // keeps it.
                if (createDatetime - System.currentTimeMillis() > 8 * 3600 * 1000
                        || deviceDataModel.getCreateDatetime() > createDatetime){
                    value.put("correctValue", deviceDataModel.getCorrectValue());
                    value.put("createDatetime", deviceDataModel.getCreateDatetime());
                    centralCacheService.putMapValue(deviceAttributeKey, deviceDataModel.getFactorCode(), value);
                }
            }else {
                // A factor not yet cached under this device gets a new field holding only
                // correctValue and createDatetime.
                value = Maps.newHashMap();
                value.put("correctValue", deviceDataModel.getCorrectValue());
                value.put("createDatetime", deviceDataModel.getCreateDatetime());
                centralCacheService.putMapValue(deviceAttributeKey, deviceDataModel.getFactorCode(), value);
            }
        }
    }
}
