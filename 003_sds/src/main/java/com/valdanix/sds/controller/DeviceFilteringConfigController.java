/*
 * Stores a device's filtering configuration after it checks that the device code and factor codes
 * are non-blank and that a filtering type is given.
 */
package com.valdanix.sds.controller;

import com.valdanix.dto.Result;
import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;
import com.valdanix.sds.service.IDeviceFilteringConfigService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/sds/deviceFilteringConfig")
public class DeviceFilteringConfigController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFilteringConfigController.class);

    @Autowired
    private IDeviceFilteringConfigService deviceFilteringConfigService;

    @PostMapping
    public Result<?> save(@RequestBody DeviceFilteringConfigModel deviceFilteringConfig) {
        logger.info("the Method[save] receive parameter is [deviceFilteringConfig[{}]]", deviceFilteringConfig);
        // Checks run in this order: device code, factor codes, filtering type. The first failure
        // is returned.
        if (StringUtils.isBlank(deviceFilteringConfig.getDeviceCode())) {
            return Result.newFaild("设备编码不能为空");
        }
        if (StringUtils.isBlank(deviceFilteringConfig.getFactorCodes())) {
            return Result.newFaild("因子配置不能为空");
        }
        // Only the presence of the type is checked. Its value is not compared with the
        // FilteringType codes, where 0 is the median filter.
        if (deviceFilteringConfig.getFilteringType() == null) {
            return Result.newFaild("过滤器类型不能为空，0:中值过滤器");
        }
        // Success is returned once save finishes, and any value it returns is not used.
        deviceFilteringConfigService.save(deviceFilteringConfig);
        return Result.newSuccess();
    }

}
