/*
 * Contract for one step that processes a single corrected device factor reading.
 */
package com.valdanix.sds.job.correct.handler;

import java.util.Date;

public interface Handler {

    /**
     * 处理更新数据
     */
    void dealDeviceFactorCorrectData(String deviceCode, String deviceType, String factorCode, Date datetime);
}
