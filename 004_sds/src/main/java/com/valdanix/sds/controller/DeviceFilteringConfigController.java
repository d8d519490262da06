/*
 * Accepts a device filtering configuration as a JSON POST to the base path. It checks three
 * required fields and then saves the model through IDeviceFilteringConfigService, answering with a
 * success or failure Result.
 */
package com.valdanix.sds.controller;

import com.valdanix.dto.Result;
import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds/deviceFactor/filteringConfig")
public class DeviceFilteringConfigController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFilteringConfigController.class);

    @Autowired
    private IDeviceFilteringConfigService deviceFilteringConfigService;

    @PostMapping
    public Result<?> save(@RequestBody DeviceFilteringConfigModel deviceFilteringConfig) {
        logger.info("the Method[save] receive parameter is [deviceFilteringConfig[{}]]", deviceFilteringConfig);
        // The checks run in order, and the first failure returns at once with a message naming
        // that field. isBlank also rejects whitespace-only values such as "  ".
        if (StringUtils.isBlank(deviceFilteringConfig.getDeviceCode())) {
            return Result.newFaild("设备编码不能为空");
        }
        if (StringUtils.isBlank(deviceFilteringConfig.getFactorCodes())) {
            return Result.newFaild("因子配置不能为空");
        }
        // Only a null filter type is refused here. The message notes that type 0 is the median
        // filter, and no other value is checked in this method.
        if (deviceFilteringConfig.getFilteringType() == null) {
            return Result.newFaild("过滤器类型不能为空，0:中值过滤器");
        }
        // Unlike the field checks above, an exception from save is not turned into a failure
        // Result here and propagates out of the handler.
        deviceFilteringConfigService.save(deviceFilteringConfig);
        return Result.newSuccess();
    }
}
