/*
 * Turns device factor readings into DeviceDataMsg messages and sends them to the DAS data topic
 * through the injected Kafka producer. The two public receive methods accept different input types
 * and group them by device and then by time through DeviceFactorDataUtil. Each group of one device
 * at one time goes to the private receive, which builds one message for it. Send failures are
 * logged inside publish and never reach the caller.
 */
package com.valdanix.sds.service;

import com.google.common.collect.Maps;
import com.valdanix.das.DasTopic;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.das.pojo.DeviceGuid;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.FactorValueDto;
import com.valdanix.sds.util.DeviceFactorDataUtil;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DeviceFactorDataAcsService {
    private Logger logger = LoggerFactory.getLogger(DeviceFactorDataAcsService.class);

    public static final String BEAN_NAME_KAFKA_PRODUCER = "sdsAcsKafkaPublishService";

    @Autowired
    @Qualifier(BEAN_NAME_KAFKA_PRODUCER)
    private IProducer producer;

    public void receive(List<DeviceFactorValueTimeDto> dataList) {
        // 用treeMap按时间排序，避免导致过期数据出现
        Map<String/*deviceId*/, TreeMap<Long/*time*/, DeviceFactorDatasDto>> deviceMap = DeviceFactorDataUtil.group(dataList);
        for (Map.Entry<String, TreeMap<Long, DeviceFactorDatasDto>> deviceEntry : deviceMap.entrySet()) {
            // 同一设备列表，用treeMap按时间排序，避免导致过期数据出现
            TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceEntry.getValue();
            // The TreeMap iterates in ascending time, so one device's messages are sent oldest
            // first.
            for (Map.Entry<Long, DeviceFactorDatasDto> timeEntry : timeMap.entrySet()) {
                // 同一设备，同一时间的指标列表
                DeviceFactorDatasDto dto = timeEntry.getValue();
                this.receive(dto);
            }
        }
    }


    public void receiveOld(List<DeviceFactorsData> dataList) {
        // 用treeMap按时间排序，避免导致过期数据出现
        Map<String/*deviceId*/, TreeMap<Long/*time*/, DeviceFactorDatasDto>> deviceMap = DeviceFactorDataUtil.groupOld(dataList);
        for (Map.Entry<String, TreeMap<Long, DeviceFactorDatasDto>> deviceEntry : deviceMap.entrySet()) {
            // 同一设备列表，用treeMap按时间排序，避免导致过期数据出现
            TreeMap<Long, DeviceFactorDatasDto> timeMap = deviceEntry.getValue();
            for (Map.Entry<Long, DeviceFactorDatasDto> timeEntry : timeMap.entrySet()) {
                // 同一设备，同一时间的指标列表
                DeviceFactorDatasDto dto = timeEntry.getValue();
                this.receive(dto);
            }
        }
    }

    private void receive(DeviceFactorDatasDto dto) {
        String deviceId = dto.getDeviceId();

        DeviceDataMsg msg = new DeviceDataMsg();
        msg.setTimestamp(dto.getTime());
        // The device id is split after its fifth character into the two source parts. An id
        // shorter than five characters makes substring throw, and that exception reaches the
        // caller because only publish catches.
        msg.setSourceDevice(deviceId.substring(0, 5), deviceId.substring(5));
        msg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());

        Map<String, Object> paramMap = Maps.newHashMap();
        // Codes map to values; if a code repeats within one group, the later value replaces the
        // earlier one.
        for (FactorValueDto item : dto.getDataList()) {
            paramMap.put(item.getCode(), item.getValue());
        }
        msg.getParams().putAll(paramMap);

        publish(DasTopic.getDasDataTopic(), msg.getSourceDeviceId(), new CacheMsgWrap(msg));
    }

    private void publish(String topic, String deviceId, Object data) {
        // The start time is used to log the cost in milliseconds after a send that does not throw.
        long startTime = System.currentTimeMillis();
        logger.debug("publish - topic:{} deviceId:{} start", topic, deviceId);
        KafkaMsg kafkaMsg = KafkaMsg.buildMsg(topic, deviceId, data);
        // A failed send is logged and swallowed, so the remaining groups in the calling loop are
        // still published.
        try {
            producer.send(kafkaMsg);
            logger.info("publish - topic:{} deviceId:{} end. cost:{} "
                    , topic
                    , deviceId
                    , System.currentTimeMillis() - startTime
            );
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

}
