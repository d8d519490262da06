/*
 * Spring application event carrying a batch of uploaded device factor records; getSource returns
 * the stored source cast back to that list type.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class DeviceFactorsEvent extends ApplicationEvent {

    public DeviceFactorsEvent(List<DeviceFactorsData> source) {
        super(source);
    }

    public List<DeviceFactorsData> getSource() {
        return (List<DeviceFactorsData>) this.source;
    }
}
