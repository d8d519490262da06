/*
 * Keeps an in-memory set of table names that callers add singly or in bulk, look up by exact name
 * or by device, and prune in bulk; every method works on the same HashSet, so putting a name twice
 * changes nothing.
 */
package com.valdanix.sds.tdengine.cache;

import com.google.common.collect.Sets;
import com.valdanix.sds.tdengine.util.TdengineUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TableCache {
    private static Logger logger = LoggerFactory.getLogger(TableCache.class);

    /**
     * 内存中缓存的表名称清单
     */
    private Set<String> set = new HashSet<>();

    public int size() {
        return set.size();
    }

    public void put(String tableName) {
        set.add(tableName);
    }

    public void put(Set<String> tableNameSet) {
        set.addAll(tableNameSet);
    }

    public boolean existed(String tableName) {
        return set.contains(tableName);
    }

    /**
     * Looks up the name that TdengineUtils.getTableName builds for this pair, so a name stored in
     * any other form is not found.
     */
    public boolean existed(String deviceId, String code) {
        String tableName = TdengineUtils.getTableName(deviceId, code);
        return existed(tableName);
    }

    /**
     * Builds a pattern from the device id and an empty code and returns, sorted by the TreeSet,
     * every cached name that contains it anywhere, not only at the start; no match gives an empty
     * set.
     */
    public Set<String> getByDeviceId(String deviceId) {
        String namePrefix = TdengineUtils.getTableName(deviceId, "");
        Set<String> resultSet = Sets.newTreeSet();
        for (String name : set) {
            if (name.contains(namePrefix)) {
                resultSet.add(name);
            }
        }

        return resultSet;
    }

    public void remove(Set<String> tableNameSet) {
        // Null or empty input returns here, before the log line.
        if (CollectionUtils.isEmpty(tableNameSet)) {
            return;
        }

        set.removeAll(tableNameSet);
        logger.info("remove - removed {} tables, remain cache:{}", tableNameSet.size(), set.size());
    }
}
