/*
 * Turns raw JSON messages from the consumer into device factor batches and submits them to
 * ISdsApiService. handleMessage parses the text into a CacheMsgWrap and drops blank input, a
 * missing message and any type other than DeviceData before it calls process. process builds one
 * DeviceFactorsData per message and adds one DeviceFactorData for each param entry that has a
 * non-empty key and a non-null value. Every entry gets the message's timestamp.
 */
package com.valdanix.sds.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.msg.MsgType;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.api.service.ISdsApiService;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceDataDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(DeviceDataDispatcher.class);

    @Autowired
    private ISdsApiService sdsApiService;

    public void handleMessage(String topic, String jsonMsg){
        logger.info("the Method[handleMessage] receive parameter is [msg[{}]]", jsonMsg);
        long startTime = System.currentTimeMillis();
        if (StringUtils.isBlank(jsonMsg)) {
            return;
        }
        // Parse errors are not caught here and pass up to the caller.
        CacheMsgWrap wrap = JSON.parseObject(jsonMsg, CacheMsgWrap.class);
        IMsg msg= wrap.getMsg();
        if (msg == null) {
            return;
        }
        if (msg.getMsgType() != MsgType.DeviceData) {
            return;
        }
        // The type check above ensures the message really is a DeviceDataMsg before this cast.
        process((DeviceDataMsg) msg);
        // The cost is logged only for messages that reached process.
        logger.info("the Method[handleMessage] is cost[{}] ", System.currentTimeMillis() - startTime);
    }

    public void process(DeviceDataMsg msg){
        logger.info("the Method[process] receive parameter is [msg[{}]]", msg);
        long startTime = System.currentTimeMillis();
        String deviceType = msg.getSourceDeviceType();
        String deviceCode = msg.getSourceDeviceId();
        // Type and code are joined with no separator. For example, type "AQ" and code "001" give
        // "AQ001", and a null type gives "null001".
        String deviceId = deviceType + deviceCode;
        // Only the code is required. A null or empty code drops the whole message.
        if (Strings.isNullOrEmpty(deviceCode)) {
            logger.warn("invalid deviceCode");
            return ;
        }
        Map<String, Object> map = msg.getParams();
        if (map == null || map.isEmpty()) {
            logger.warn("params of DeviceDataMsg is empty");
            return ;
        }
        DeviceFactorsData factorsData = new DeviceFactorsData();
        factorsData.setDeviceCode(deviceId);
        Set<Map.Entry<String, Object>> set = map.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Bad entries are skipped one by one. If every entry is skipped, the empty batch is
            // still submitted.
            if (Strings.isNullOrEmpty(key) || value == null) {
                logger.warn("invalid factorCode or factorValue");
                continue ;
            }
            DeviceFactorData factorData = new DeviceFactorData();
            factorData.setDeviceType(deviceType);
            factorData.setDeviceId(deviceId);
            factorData.setAcquisitionDatetime(msg.getTimestamp());
            factorData.setDeviceFactorCode(key);
            factorData.setDeviceFactorValue(value);
            factorsData.getDeviceFactorDataList().add(factorData);
        }
        try {
            // The returned Result is not checked. Only a thrown exception reaches the catch below.
            sdsApiService.addData(factorsData);
            logger.info("the Method[process] is cost[{}] ", System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.info("the Method[process] is cost[{}] ", System.currentTimeMillis() - startTime);
            logger.error("sdsApiService.addData is fail !!!");
            logger.error(e.toString(), e);
        }
    }

}
