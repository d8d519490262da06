/*
 * Converts the raw factor readings reported for a device into storage models and computes a
 * corrected value for each reading from its factor's formula. All readings in a batch are first
 * parsed into a map from code to number, so a formula can use the raw values of other factors in
 * the same batch. Each reading then becomes a DeviceDataModel, and readings whose factor has no
 * cached configuration are dropped. A second overload builds a corrected-values DTO that copies
 * each value unchanged.
 */
package com.valdanix.sds.transformer;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.mongo.model.DeviceDataModel;
import com.valdanix.sds.util.ExpressionUtils;
import com.valdanix.util.number.NumberUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.keyvalue.AbstractKeyValue;
import org.apache.commons.collections4.keyvalue.DefaultKeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Function：对设备微服务传来的数据的转换
 */
public class DeviceFactorDataToModelTransformer implements Function<DeviceFactorsData, List<DeviceDataModel>> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataToModelTransformer.class);

    private DeviceFactorServiceImpl deviceFactorService;

    public DeviceFactorDataToModelTransformer(DeviceFactorServiceImpl deviceFactorService) {
        this.deviceFactorService = deviceFactorService;
    }

    @Override
    public List<DeviceDataModel> apply(DeviceFactorsData  factorsData) {
        List<DeviceFactorData> deviceFactorDataList = factorsData.getDeviceFactorDataList();
        // A null or empty list yields an empty, mutable list rather than null.
        if(deviceFactorDataList == null || deviceFactorDataList.isEmpty()) {
            logger.warn("device factor data is empty, not need to save ");
            return Lists.newArrayList();
        }

        //key:因子编码，value:原始值
        final Map<String, Double> factorDataMap = getFormulaCorrectValMap(deviceFactorDataList);
        List<DeviceDataModel> modelList = Lists.newArrayList();

        deviceFactorDataList.forEach(n -> {
            DeviceDataModel deviceDataModel = dto2Model(n, factorDataMap);
            if (deviceDataModel != null) {
            	modelList.add(deviceDataModel);
            }
        });
        return modelList;
    }

    /**
     * 将设备微服务传来的数据转成DeviceDataModel，修正值由因子公式计算得出，无公式时取原始值。
     * @param data dto对象
     * @return DeviceDataModel对象
     */
    private DeviceDataModel dto2Model(DeviceFactorData data, Map<String, Double> arguments) {

        // The device type is the first five characters of the device id, and an id shorter than
        // five characters makes substring throw.
        String deviceType = data.getDeviceId().substring(0, 5);
        String factorCode = data.getDeviceFactorCode();
        DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(deviceType, factorCode);

        if(deviceFactor == null) {
            logger.debug("dto2Model - no sds factor config record. deviceType:{} factorCode:{}", deviceType, factorCode);
            return null;
        }
        String stringifyCorrectValue = getCorrectValueByFormula(arguments, deviceFactor.getFormula());
        // Null means there was no formula or the evaluation failed. The raw value is then used as
        // the corrected value, so both stored strings match.
        if(stringifyCorrectValue == null) {
            stringifyCorrectValue = String.valueOf(data.getDeviceFactorValue());

        }
        DeviceDataModel model = new DeviceDataModel();
        model.setDeviceId(data.getDeviceId());
        model.setFactorCode(data.getDeviceFactorCode());
        model.setCorrectValue(stringifyCorrectValue);
        model.setOriginalValue(String.valueOf(data.getDeviceFactorValue()));
        model.setCreateDatetime(data.getAcquisitionDatetime());

        return model;
    }

    private Map<String, Double> getFormulaCorrectValMap(List<DeviceFactorData> deviceFactorDataList) {

        // Readings with a null code, or with a value NumberUtil cannot turn into a number, are
        // left out. When a code repeats, the first reading's value is kept.
        return deviceFactorDataList.stream()
                .filter(data -> data != null && data.getDeviceFactorCode() != null)
                .map(data -> new DefaultKeyValue<>(data.getDeviceFactorCode() , NumberUtil.numberStringToDouble(data.getDeviceFactorValue())))
                .filter(kv -> kv.getValue() != null)
                .collect(Collectors.toMap(AbstractKeyValue::getKey, AbstractKeyValue::getValue, (oldVal, newVal) -> oldVal));
    }

    private String getCorrectValueByFormula(Map<String, Double> arguments, String formula)  {

        // Returning null here lets dto2Model fall back to the raw value.
        if(!StringUtils.hasText(formula)) {
            return null;
        }

        String stringifyCorrectValue = null;

        try {

            double correctValue = ExpressionUtils.simpleEvaluate(formula, arguments);
            // Example: a formula that evaluates to 12.5 is stored as "12.5". A raw "12" whose
            // formula gives 12 becomes "12.0", so the original and corrected strings differ.
            stringifyCorrectValue = Double.toString(correctValue);

        } catch (Exception e) {
            // The failure is logged with the formula and all its arguments, then swallowed, which
            // gives null.
            logger.error("因子转换失败，公式：{}，因子值：{}，异常原因：{}", formula, arguments, e.getMessage(), e);
        }

        return stringifyCorrectValue;

    }

	/**
	 * Unlike the Function apply, this one evaluates no formula. Each item's value is copied into
	 * both value and correctValue, items whose factor has no cached configuration are left out,
	 * and the time fields and device id are copied as given.
	 */
	public CorrectDeviceFactorDatasDto apply(DeviceFactorDatasDto dto) {
		List<CorrectFactorValueDto> correctList = Lists.newArrayList();
        dto.getDataList().forEach(item -> {
            String deviceType = dto.getDeviceId().substring(0, 5);
            String factorCode = item.getCode();
            DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(deviceType, factorCode);
            if(deviceFactor == null) {
                logger.debug("apply - no sds factor config record. deviceType:{} factorCode:{}", deviceType, factorCode);
                // This return inside the lambda skips only the current item.
                return ;
            }
            CorrectFactorValueDto deviceDataModel = new CorrectFactorValueDto();
            deviceDataModel.setCode(item.getCode());
            deviceDataModel.setName(item.getName());
            deviceDataModel.setValue(item.getValue());
            deviceDataModel.setCorrectValue(item.getValue());

            correctList.add(deviceDataModel);
        });
        CorrectDeviceFactorDatasDto correctDto = new CorrectDeviceFactorDatasDto();
        correctDto.setOccurTime(dto.getOccurTime());
        correctDto.setDeviceId(dto.getDeviceId());
        correctDto.setTime(dto.getTime());
        correctDto.setDataList(correctList);
		return correctDto;
	}
}
