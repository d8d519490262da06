// Replacement of the maker's shared library class com.valdanix.tool.redis.queue.RedisDelayQueue, written from its callers in SDS.
package com.valdanix.tool.redis.queue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Delay queue kept in Redis: a sorted set under {@code key} whose members are the JDK-serialized
 * items (so items must be {@link java.io.Serializable}) scored by the time they fall due. Taking
 * the due items runs under a lock on {@code lockKey}, so several instances never take the same
 * item. Redis is reached through the application's connection factory.
 */
public class RedisDelayQueue<T> {

    /** How long a taker may hold the lock at most. */
    private static final Duration LOCK_TIMEOUT = Duration.ofSeconds(30);

    private static final RedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final String key;

    private final String lockKey;

    private RedisTemplate<String, Object> template;

    public RedisDelayQueue(String key, String lockKey) {
        this.key = key;
        this.lockKey = lockKey;
    }

    @Autowired
    public void setRedisConnectionFactory(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer(getClass().getClassLoader()));
        redisTemplate.afterPropertiesSet();
        this.template = redisTemplate;
    }

    public String getKey() {
        return key;
    }

    /**
     * Puts the item into the queue, due after the delay. An item already queued gets the new due
     * time.
     */
    public void add(T item, long delay, TimeUnit unit) {
        long dueTime = System.currentTimeMillis() + unit.toMillis(delay);
        template.opsForZSet().add(key, item, dueTime);
    }

    /**
     * Removes and returns up to {@code max} items that are due, earliest first. Gives an empty list
     * when nothing is due or another instance is taking items right now.
     */
    @SuppressWarnings("unchecked")
    public List<T> poll(int max) {
        String token = UUID.randomUUID().toString();
        if (!Boolean.TRUE.equals(template.opsForValue().setIfAbsent(lockKey, token, LOCK_TIMEOUT))) {
            return Collections.emptyList();
        }
        try {
            Set<Object> due = template.opsForZSet().rangeByScore(key, Double.NEGATIVE_INFINITY,
                    System.currentTimeMillis(), 0, max);
            if (due == null || due.isEmpty()) {
                return Collections.emptyList();
            }
            List<T> items = new ArrayList<>(due.size());
            for (Object item : due) {
                Long removed = template.opsForZSet().remove(key, item);
                if (removed != null && removed > 0) {
                    items.add((T) item);
                }
            }
            return items;
        } finally {
            template.execute(RELEASE_SCRIPT, Collections.singletonList(lockKey), token);
        }
    }
}
