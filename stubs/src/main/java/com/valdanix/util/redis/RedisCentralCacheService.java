// Replacement of the maker's shared library central cache, written from its callers in SDS: a Redis-hash implementation of both ICentralCacheService interfaces.
package com.valdanix.util.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps each cache key as a Redis hash of JSON texts. Integers are read back as Long, so epoch
 * milliseconds and counters come back with the type they were written with.
 */
@Component
public class RedisCentralCacheService implements com.valdanix.common.service.ICentralCacheService {

    private static final Logger logger = LoggerFactory.getLogger(RedisCentralCacheService.class);

    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Override
    public <T> Map<String, T> getAll(String key, Class<T> clazz) {
        HashOperations<String, String, String> ops = redisTemplate.opsForHash();
        Map<String, String> entries = ops.entries(key);
        Map<String, T> result = new LinkedHashMap<>(entries.size() * 2);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            T value = decode(key, entry.getKey(), entry.getValue(), clazz);
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    @Override
    public <T> T getMapField(String key, String field, Class<T> clazz) {
        HashOperations<String, String, String> ops = redisTemplate.opsForHash();
        return decode(key, field, ops.get(key, field), clazz);
    }

    @Override
    public void putMapValue(String key, String field, Object value) {
        redisTemplate.opsForHash().put(key, field, encode(value));
    }

    @Override
    public void putMapAll(String key, Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        Map<String, String> encoded = new LinkedHashMap<>(map.size() * 2);
        map.forEach((field, value) -> encoded.put(field, encode(value)));
        redisTemplate.opsForHash().putAll(key, encoded);
    }

    @Override
    public boolean containsKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    private String encode(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("value cannot be written as JSON: " + value, e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T decode(String key, String field, String text, Class<T> clazz) {
        if (text == null) {
            return null;
        }
        if (clazz == String.class) {
            return (T) text;
        }
        try {
            return objectMapper.readValue(text, clazz);
        } catch (JsonProcessingException e) {
            logger.warn("cache value is not {} JSON. key:{} field:{} value:{}", clazz.getSimpleName(), key, field, text);
            return null;
        }
    }
}
