/*
 * Validates a batch of device factor readings in place. Entries without a usable value are logged
 * and removed from the caller's list. Each remaining entry must have an acquisition time, factor
 * code, device ID and device type, or a DeviceFactorDataException carrying the entry as JSON is
 * thrown. A null or empty list throws at once.
 */
package com.valdanix.sds.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.exception.DeviceFactorDataException;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFactorDataUtil {
    private static final Logger logger = LoggerFactory.getLogger(DeviceFactorDataUtil.class);

    /**
     * The list must allow removal through its iterator. When an exception is thrown, entries
     * already removed stay removed.
     */
    public static void checkAndPreProcessData(List<DeviceFactorData> factorDataList) {
        if (factorDataList != null && !factorDataList.isEmpty()) {
            Iterator<DeviceFactorData> iterator = factorDataList.iterator();

            while(iterator.hasNext()) {
                DeviceFactorData factorData = iterator.next();
                // Blankness is tested on the value's toString(), so a value of "  " is dropped; a
                // batch whose values are all blank comes back empty without error.
                if (factorData.getDeviceFactorValue() != null && !StringUtils.isBlank(factorData.getDeviceFactorValue().toString())) {
                    if (factorData.getAcquisitionDatetime() == null) {
                        throw new DeviceFactorDataException("因子采集时间不能为空！" + JSON.toJSONString(factorData));
                    }

                    // isNullOrEmpty lets whitespace-only codes, IDs and types pass.
                    if (Strings.isNullOrEmpty(factorData.getDeviceFactorCode())) {
                        throw new DeviceFactorDataException("因子编码不能为空！" + JSON.toJSONString(factorData));
                    }

                    if (Strings.isNullOrEmpty(factorData.getDeviceId())) {
                        throw new DeviceFactorDataException("设备编码不能为空！" + JSON.toJSONString(factorData));
                    }

                    if (Strings.isNullOrEmpty(factorData.getDeviceType())) {
                        throw new DeviceFactorDataException("设备类型不能为空!" + JSON.toJSONString(factorData));
                    }
                } else {
                    logger.error("因子值不能为空！ {}", JSON.toJSONString(factorData));
                    iterator.remove();
                }
            }
        } else {
            throw new DeviceFactorDataException("参数错误，deviceFactorDataList不能为空");
        }
    }
}
