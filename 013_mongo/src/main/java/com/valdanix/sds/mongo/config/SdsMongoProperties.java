/*
 * Holds a single boolean bound from the sds.save.history prefix; it stays false when the property
 * is not set.
 */
package com.valdanix.sds.mongo.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "sds.save.history")
public class SdsMongoProperties {
    private boolean insertReplaceUpsert;
    public boolean isInsertReplaceUpsert() {
        return insertReplaceUpsert;
    }
    public void setInsertReplaceUpsert(boolean insertReplaceUpsert) {
        this.insertReplaceUpsert = insertReplaceUpsert;
    }

}
