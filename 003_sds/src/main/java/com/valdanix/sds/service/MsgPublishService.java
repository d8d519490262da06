/*
 * Turns one device's collected factor readings into a queue message and hands it to
 * IMpsApiService. publish builds a DeviceData with one FactorData per reading, getMyMsg derives
 * the source type and id from the device code and tags the message, and transBean2Map flattens
 * DeviceData into the message parameters. Errors raised while building or sending the message are
 * logged, not propagated.
 */
package com.valdanix.sds.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.publish.DeviceData;
import com.valdanix.sds.dto.publish.FactorData;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsgPublishService {

    private static final Logger logger = LoggerFactory.getLogger(MsgPublishService.class);

    @Autowired
    private IMpsApiService mps;

    public void publish(DeviceFactorsData srcData) {
        List<DeviceFactorData> srcDataList = srcData.getDeviceFactorDataList();
        // A null or empty reading list publishes nothing.
        if (CollectionUtils.isEmpty(srcDataList)) {
            return;
        }
        // 构建新的数据
        DeviceData deviceData = new DeviceData();
        deviceData.setDeviceId(srcData.getDeviceCode());

        List<FactorData> dataList = Lists.newArrayList();
        deviceData.setDataList(dataList);
        // Readings keep their input order in the published list.
        for (DeviceFactorData item : srcDataList) {
            dataList.add(new FactorData(item.getAcquisitionDatetime(), item.getDeviceFactorCode(),item.getDeviceFactorName(),
                    item.getDeviceFactorValue()));
        }
        // 发送
        try {
            // getMyMsg runs inside the try, so a too-short device code or a reflection error is
            // logged here instead of reaching the caller.
            mps.putToQueue(getMyMsg(deviceData));
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    private static MyMsg getMyMsg(DeviceData data) {
        MyMsg myMsg = new MyMsg();
        String deviceId = data.getDeviceId();
        // The first five characters of the device code are the source type and the rest is the id,
        // e.g. "ABCDE0042" gives type "ABCDE" and id "0042"; a code shorter than five characters
        // makes substring throw.
        myMsg.setSourceDeviceType(deviceId.substring(0, 5));
        myMsg.setSourceDeviceId(deviceId.substring(5));
        myMsg.setTag("SDS_DATA");
        myMsg.setParams(transBean2Map(data));
        return myMsg;
    }

    /**
     * JavaBean转换为Map
     *
     * @param bean
     * @return
     */
    private static Map<String, Object> transBean2Map(Object bean) {
        if (bean == null) {
            return null;
        }
        Map<String, Object> map = Maps.newHashMap();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            String propertyName = null;
            Object propertyValue = null;
            for (PropertyDescriptor property : propertyDescriptors) {
                propertyName = property.getName();
                // Introspector reports getClass as a property named class; skipping it keeps it
                // out of the message.
                if ("class".equals(propertyName)) {
                    continue;
                }
                // Values go in unconverted, so nested objects such as the FactorData list stay
                // objects.
                propertyValue = property.getReadMethod().invoke(bean);
                map.put(propertyName,propertyValue);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return map;
    }

}
