/*
 * Listens to Spring Data MongoDB mapping events for entities of any type, since the Object type
 * argument makes it apply to every mapped class.
 */
package com.valdanix.sds.listener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.stereotype.Component;

@Component
public class SaveMongoEventListener extends AbstractMongoEventListener<Object> {
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Runs before each entity is converted to a MongoDB document, so any change made here would
	 * reach the stored document; the empty body leaves entities unchanged.
	 */
	@Override
	public void onBeforeConvert(BeforeConvertEvent source) {
	}

}
