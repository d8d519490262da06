/*
 * Spring application event carrying one DeviceFactorDatasDto; the constructor accepts only that
 * type, so the cast in getSource always holds.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.dto.DeviceFactorDatasDto;

import org.springframework.context.ApplicationEvent;

public class DeviceFactorDatasDtoEvent extends ApplicationEvent{

  public DeviceFactorDatasDtoEvent(DeviceFactorDatasDto source) {
    super(source);
  }

  @Override
  public DeviceFactorDatasDto getSource() {
    return (DeviceFactorDatasDto)this.source;
  }

}
