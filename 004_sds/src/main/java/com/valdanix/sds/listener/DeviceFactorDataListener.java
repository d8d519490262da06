/*
 * Receives each DeviceFactorDatasDtoEvent on an async thread and hands it to the injected process
 * service, which does the storing and publishing work.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.service.IDeviceFactorDataProcessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class DeviceFactorDataListener {
    private final Logger logger = LoggerFactory.getLogger(DeviceFactorDataListener.class);

    private IDeviceFactorDataProcessService processService;

    public DeviceFactorDataListener(IDeviceFactorDataProcessService processService) {
        this.processService = processService;
    }

    @EventListener(DeviceFactorDatasDtoEvent.class)
    @Async
    public void process(DeviceFactorDatasDtoEvent event) {
        // Any exception from processing is logged and dropped here, so it never reaches the code
        // that published the event.
        try {
            processService.process(event);
        } catch (Exception e) {
            logger.error("process - sds listener save db exception", e);
        }
    }

}
