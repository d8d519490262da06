package com.valdanix.sds.config;

import com.valdanix.lib.storage.StorageProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.read.*: the hot and cold databases that factor data is read from
 * (sds.read.storage.hot.database, sds.read.storage.cold.database, sds.read.storage.hot.retention).
 */
@ConfigurationProperties(prefix = "sds.read")
public class ReadStorageProperties {

    private StorageProperties storage = new StorageProperties();

    public StorageProperties getStorage() {
        return storage;
    }

    public void setStorage(StorageProperties storage) {
        this.storage = storage;
    }
}
