/*
 * Reads the sds.save.history.insertReplaceUpsert property into a boolean that is false when unset,
 * and exposes it through a getter.
 */
package com.valdanix.sds.mongo.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SdsMongoConfig {
	
	@Value("${sds.save.history.insertReplaceUpsert:false}")
	private boolean insertReplaceUpsert;
	
	public boolean isInsertReplaceUpsert() {
		return insertReplaceUpsert;
	}

}
