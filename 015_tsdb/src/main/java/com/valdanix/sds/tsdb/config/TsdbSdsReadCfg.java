/*
 * Spring configuration holding a single injected setting: the minimum consumed-count threshold for
 * logging read responses, which defaults to 3500 when the property is not set.
 */
package com.valdanix.sds.tsdb.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TsdbSdsReadCfg {

    /**
     * 记录响应日志的最小消耗点数阈值
     */
    @Value("${sds.read.tsdb.response.log.minConsumedCount: 3500}")
    private Integer minConsumedCount;

    public Integer getMinConsumedCount() {
        return minConsumedCount;
    }
}
