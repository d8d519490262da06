/*
 * Application event carrying a list of Mongo device data models plus a colName string; getSource
 * returns the list cast back, and filterForMongodb consumes it.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.List;

import org.springframework.context.ApplicationEvent;

public class MongoFactorDataSavedEvent extends ApplicationEvent {
    private String colName;

    public MongoFactorDataSavedEvent(List<DeviceDataModel> source, String colName) {
        super(source);
        this.colName = colName;
    }

    public String getColName() {
        return colName;
    }

    public List<DeviceDataModel> getSource() {
        return (List<DeviceDataModel>) super.getSource();
    }
}
