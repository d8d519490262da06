package com.valdanix.sds.dto;

/**
 * Statistics of one down-sampling window; time is the window start in epoch ms.
 */
public class DownSamplingFactorStatistics extends FactorStatistics {

    private Long time;

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
