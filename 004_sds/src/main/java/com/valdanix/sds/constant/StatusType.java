package com.valdanix.sds.constant;

/**
 * 补传任务状态, the value kept in SupplementaryTransmission.status.
 */
public enum StatusType {
    /** 未完成 */
    INIT(0),
    /** 已完成 */
    FINISH(1);

    private final Integer status;

    StatusType(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}
