/*
 * Spring application event that carries a CorrectDeviceFactorDatasDto as its source; getSource
 * narrows the inherited Object source, so listeners get the DTO without casting.
 */
package com.valdanix.sds.tsdb.dto;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;

import org.springframework.context.ApplicationEvent;

public class TsdbFactorDataSavedEvent extends ApplicationEvent {

    public TsdbFactorDataSavedEvent(CorrectDeviceFactorDatasDto source) {
        super(source);
    }

    @Override
    public CorrectDeviceFactorDatasDto getSource() {
        return (CorrectDeviceFactorDatasDto) super.getSource();
    }
}
