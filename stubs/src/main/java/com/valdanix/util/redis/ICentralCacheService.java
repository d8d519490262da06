// Replacement of the maker's shared library interface com.valdanix.util.redis.ICentralCacheService, written from its callers in SDS.
package com.valdanix.util.redis;

import java.util.Map;

/**
 * Central cache of hashes: each key holds fields whose values are JSON text. String values are
 * stored as given (they are expected to be JSON already); other values are written as JSON. Reads
 * parse a field into the requested class, and {@code String.class} gives the stored text.
 */
public interface ICentralCacheService {

    /**
     * Every field of the hash, each parsed as {@code clazz}; empty when the key does not exist.
     */
    <T> Map<String, T> getAll(String key, Class<T> clazz);

    /**
     * One field of the hash parsed as {@code clazz}, or null when the key or field does not exist.
     */
    <T> T getMapField(String key, String field, Class<T> clazz);

    /**
     * Writes one field of the hash.
     */
    void putMapValue(String key, String field, Object value);

    /**
     * Writes several fields of the hash; the other fields stay as they are.
     */
    void putMapAll(String key, Map<String, ?> map);

    /**
     * Whether the key exists.
     */
    boolean containsKey(String key);
}
