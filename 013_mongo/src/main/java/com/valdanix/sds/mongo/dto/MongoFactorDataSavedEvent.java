/*
 * Spring application event whose source is a CorrectDeviceFactorDatasDto; the getSource override
 * narrows the return type so listeners get the DTO without casting.
 */
package com.valdanix.sds.mongo.dto;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;

import org.springframework.context.ApplicationEvent;

public class MongoFactorDataSavedEvent extends ApplicationEvent {
	public MongoFactorDataSavedEvent(CorrectDeviceFactorDatasDto source) {
		super(source);
	}

	@Override
	public CorrectDeviceFactorDatasDto getSource() {
		return (CorrectDeviceFactorDatasDto) super.getSource();
	}
}
