/*
 * Parses a JSON message into a CacheMsgWrap and, only for device data messages, converts it into a
 * DTO of factor values and hands it on. The hand-off publishes an application event when a
 * DeviceFactorDataListener bean exists, and otherwise calls the process service directly, so each
 * message takes exactly one of the two paths. Blank input, other message types, a missing inner
 * message and a DTO with no data are all dropped without logging.
 */
package com.valdanix.sds.consumer;

import com.alibaba.fastjson.JSON;
import com.valdanix.das.msg.DeviceDataMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.msg.MsgType;
import com.valdanix.das.pojo.CacheMsgWrap;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.listener.DeviceFactorDataListener;
import com.valdanix.sds.listener.DeviceFactorDatasDtoEvent;
import com.valdanix.sds.service.IDeviceFactorDataProcessService;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class DeviceDataDispatcher {
	private static final Logger logger = LoggerFactory.getLogger(DeviceDataDispatcher.class);

	/**
	 * Optional bean; its presence alone picks the event path in receive, and it is never called in
	 * this class.
	 */
	@Autowired(required = false)
	private DeviceFactorDataListener factorDataListener;
	@Autowired
	private IDeviceFactorDataProcessService processService;
	@Autowired
	private ApplicationEventPublisher eventPublisher;

	public void handleMessage(String topic, String jsonMsg){
		if (StringUtils.isBlank(jsonMsg)) {
			return;
		}

		CacheMsgWrap wrap = JSON.parseObject(jsonMsg, CacheMsgWrap.class);
		// A null parse result or any other message type is ignored here without a log line.
		if (wrap != null && wrap.getMsgType() == MsgType.DeviceData) {

			IMsg msg = wrap.getMsg();
			if (msg == null) {
				return;
			}
			//记录日志，当前通过sds模块入库的数据
			logger.info("process - sds received kafka msg: {}", jsonMsg);
			//处理消息
			process((DeviceDataMsg) msg);
		}
	}

	private void process(DeviceDataMsg msg) {
		DeviceFactorDatasDto dto = DeviceFactorDataUtil.getDto(msg);
		// A null DTO or an empty data list stops here, so neither the event nor the process
		// service sees an empty batch.
		if (dto == null || CollectionUtils.isEmpty(dto.getDataList())) {
			return;
		}

		receive(dto);
	}

	/**
	 * 处理数据
	 *
	 * @param dto
	 */
	private void receive(DeviceFactorDatasDto dto) {
		if (this.factorDataListener != null) {
			//有监听器时通过事件发布
			eventPublisher.publishEvent(new DeviceFactorDatasDtoEvent(dto));
		} else {
			//否则直接处理
			processService.process(new DeviceFactorDatasDtoEvent(dto));
		}
	}
}
