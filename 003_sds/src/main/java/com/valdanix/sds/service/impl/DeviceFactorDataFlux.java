/*
 * Pushes each DeviceFactorsData of a list, in order, into a Reactor TopicProcessor with an
 * 8192-entry buffer and blocking wait strategy that stays open when subscribers cancel.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.List;

import reactor.extra.processor.TopicProcessor;
import reactor.extra.processor.WaitStrategy;

public class DeviceFactorDataFlux
{

	private TopicProcessor<DeviceFactorsData> processor = TopicProcessor.
			<DeviceFactorsData>builder().autoCancel(false).bufferSize(8192).waitStrategy(WaitStrategy.blocking()).build();

	public void put(List<DeviceFactorsData> data)
	{
		for (DeviceFactorsData deviceFactor : data)
		{
			this.processor.onNext(deviceFactor);
		}
	}
}
