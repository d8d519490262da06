// Replacement of the maker's shared library enum com.valdanix.das.msg.MsgType, written from its callers in SDS.
package com.valdanix.das.msg;

/**
 * Message types of the device access system, each with the class its message decodes to.
 */
public enum MsgType {
    /** Factor values reported by a device. */
    DeviceData(DeviceDataMsg.class);

    private final Class<? extends IMsg> msgClass;

    MsgType(Class<? extends IMsg> msgClass) {
        this.msgClass = msgClass;
    }

    public Class<? extends IMsg> getMsgClass() {
        return msgClass;
    }
}
