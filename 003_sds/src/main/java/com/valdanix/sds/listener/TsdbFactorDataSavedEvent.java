/*
 * Application event carrying a list of time-series device factor records; getSource returns the
 * list cast back, and filterForTsdb consumes it.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.dto.DeviceFactorData;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class TsdbFactorDataSavedEvent extends ApplicationEvent {

    public TsdbFactorDataSavedEvent(List<DeviceFactorData> source) {
        super(source);
    }

    public List<DeviceFactorData> getSource() {
        return (List<DeviceFactorData>) super.getSource();
    }
}
