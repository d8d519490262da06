// Replacement of the maker's shared library class com.valdanix.das.msg.DeviceDataMsg, written from its callers in SDS.
package com.valdanix.das.msg;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Factor values of one device at one time: {@code params} maps factor code to value, the source
 * device is the reporting device (type and id) and the target device the receiver.
 */
public class DeviceDataMsg implements IMsg, Serializable {

    private static final long serialVersionUID = 1L;

    /** Acquisition time, epoch milliseconds. */
    private long timestamp;

    /** Time the data occurred at the device, epoch milliseconds; may be null. */
    private Long occurTime;

    private String sourceDeviceType;

    private String sourceDeviceId;

    private String targetDeviceType;

    private String targetDeviceId;

    private Map<String, Object> params = new HashMap<>();

    @Override
    public MsgType getMsgType() {
        return MsgType.DeviceData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
    }

    public void setSourceDevice(String deviceType, String deviceId) {
        this.sourceDeviceType = deviceType;
        this.sourceDeviceId = deviceId;
    }

    public void setTargetDevice(String deviceType, String deviceId) {
        this.targetDeviceType = deviceType;
        this.targetDeviceId = deviceId;
    }

    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public void setSourceDeviceType(String sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    public String getTargetDeviceType() {
        return targetDeviceType;
    }

    public void setTargetDeviceType(String targetDeviceType) {
        this.targetDeviceType = targetDeviceType;
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        this.targetDeviceId = targetDeviceId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    @Override
    public String toString() {
        return "DeviceDataMsg{timestamp=" + timestamp + ", occurTime=" + occurTime
                + ", source=" + sourceDeviceType + sourceDeviceId
                + ", target=" + targetDeviceType + targetDeviceId + ", params=" + params + "}";
    }
}
