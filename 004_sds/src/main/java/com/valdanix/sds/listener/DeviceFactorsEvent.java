/*
 * Spring application event carrying a list of DeviceFactorsData; the constructor accepts only that
 * list type, so the unchecked cast in getSource holds.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class DeviceFactorsEvent extends ApplicationEvent{

  public DeviceFactorsEvent(List<DeviceFactorsData> source) {
    super(source);
  }

  @Override
  public List<DeviceFactorsData> getSource() {
    return (List<DeviceFactorsData>)this.source;
  }
}
