/*
 * One row of a MongoDB map-reduce result: the _id key, which Spring Data maps to the id property,
 * held as a raw map, and the reduced FactorBaseStatisticsData that dataOfRaw reads through
 * getValue.
 */
package com.valdanix.sds.mongo.dto;

import com.valdanix.sds.dto.FactorBaseStatisticsData;
import java.util.Map;

public class ValueMap {
	private Map id;
	private FactorBaseStatisticsData value;

	public Map getId() {
		return id;
	}

	public void setId(Map id) {
		this.id = id;
	}

	public FactorBaseStatisticsData getValue() {
		return value;
	}

	public void setValue(FactorBaseStatisticsData value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ValueMap{" +
				"id=" + id +
				", value=" + value +
				'}';
	}
}
