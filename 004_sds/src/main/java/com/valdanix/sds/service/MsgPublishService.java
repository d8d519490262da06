/*
 * Sends device factor readings to two sinks: a message queue and a past-data service. Each publish
 * overload first reshapes its input into a FactorDatasDto of per-factor value-time entries. It
 * then turns that DTO into a MyMsg whose params are the DTO's bean properties, and queues it.
 * After that it reports the device and a timestamp to the past-data service. The two steps sit in
 * separate try blocks, so a failure inside either one is only logged and does not stop the other.
 */
package com.valdanix.sds.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.common.protocol.BusinessDataEnum;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;
import com.valdanix.past.data.api.dto.BusinessData;
import com.valdanix.past.data.api.service.IPastDataApiService;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.FactorDatasDto;
import com.valdanix.sds.dto.FactorValueDto;
import com.valdanix.sds.dto.FactorValueTimeDto;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息分发
 */
@Service
public class MsgPublishService {

	private static final Logger logger = LoggerFactory.getLogger(MsgPublishService.class);
	@Autowired
	private IMpsApiService mps;
	@Autowired
	private IPastDataApiService pastDataApiService;

	/**
	 * 因子数据分发
	 * @param srcData
	 */
	public void publish(DeviceFactorsData srcData) {
		// Null or empty reading lists return early, so neither the queue nor the past-data service
		// hears of them.
		List<DeviceFactorData> srcDataList = srcData.getDeviceFactorDataList();
		if (CollectionUtils.isEmpty(srcDataList)) {
			return;
		}
		FactorDatasDto factorDatasDto = new FactorDatasDto();
		factorDatasDto.setDeviceId(srcData.getDeviceCode());
		List<FactorValueTimeDto> dataList = Lists.newArrayList();
		factorDatasDto.setDataList(dataList);
		for (DeviceFactorData item : srcDataList) {
			dataList.add(new FactorValueTimeDto(item.getAcquisitionDatetime(), item.getDeviceFactorCode(), item.getDeviceFactorName(), item.getDeviceFactorValue()));
		}
		// 消息队列
		try {
			mps.putToQueue(getMyMsg(factorDatasDto));
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		// 过去数据
		try {
			// The past-data call gets the earliest acquisition time in the batch; for readings at
			// 1000, 800 and 1200 it sends 800.
			Long earliestFactorTime = srcDataList.stream().min(Comparator.comparing(DeviceFactorData::getAcquisitionDatetime)).get().getAcquisitionDatetime();
			pastData(srcData.getDeviceCode(), earliestFactorTime);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * 因子数据分发
	 * @param dto
	 */
	public void publish(DeviceFactorDatasDto dto) {
		// 消息队列
		try {
			FactorDatasDto publishDto = new FactorDatasDto();
			publishDto.setDeviceId(dto.getDeviceId());
			publishDto.setDataList(Lists.newArrayList());
			for (FactorValueDto item : dto.getDataList()) {
				// Every entry carries the single DTO-level time, since this input has one
				// timestamp for all factors.
				FactorValueTimeDto timeDto = new FactorValueTimeDto(dto.getTime(), item.getCode(), item.getName(), item.getValue());
				publishDto.getDataList().add(timeDto);
			}
			mps.putToQueue(getMyMsg(publishDto));
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		// 过去数据
		try {
			pastData(dto.getDeviceId(), dto.getTime());
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	private static MyMsg getMyMsg(FactorDatasDto data) {
		MyMsg myMsg = new MyMsg();
		String deviceId = data.getDeviceId();
		// The device id is split at index 5: "ABCDE123" gives type "ABCDE" and id "123"; an id
		// under five characters throws, which the calling publish logs.
		myMsg.setSourceDeviceType(deviceId.substring(0, 5));
		myMsg.setSourceDeviceId(deviceId.substring(5));
		myMsg.setTag(BusinessDataEnum.SDS_DATA.name());
		myMsg.setParams(transBean2Map(data));
		return myMsg;
	}

	/**
	 * Splits the device id the same way as getMyMsg and tags the record as SDS data.
	 */
	private void pastData(String deviceId, Long time) {
		String deviceType = deviceId.substring(0, 5);
		String deviceCode = deviceId.substring(5);
		BusinessData data = new BusinessData();
		data.setDeviceType(deviceType);
		data.setDeviceCode(deviceCode);
		data.setType(BusinessDataEnum.SDS_DATA.name());
		data.setTimestamp(time);
		pastDataApiService.process(data);
	}

	/**
	 * 把一个Object对象转化为Map<String,Object>
	 * 
	 * @param bean javabean对象
	 */
	private static Map<String, Object> transBean2Map(Object bean) {
		if (bean == null) {
			return null;
		}
		Map<String, Object> map = Maps.newHashMap();
		try {
			// Each readable bean property except the synthetic "class" one becomes a map entry
			// keyed by property name; any reflection failure is rethrown unchecked.
			BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
			String propertyName = null;
			Object propertyValue = null;
			for (PropertyDescriptor property : propertyDescriptors) {
				propertyName = property.getName();
				if (!"class".equals(propertyName)) {
					propertyValue = property.getReadMethod().invoke(bean);
					map.put(propertyName, propertyValue);
				}
			}
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
