/*
 * Implements a Redis lock keyed by a string, through StringRedisTemplate. Each acquisition writes
 * a value made of a random UUID, a ';' and an absolute expiry in epoch milliseconds. The first
 * attempt uses SETNX. The second reads the current value and, if its expiry has passed, takes the
 * key over with GETSET. The value each thread wrote is kept per thread in heldValues, and release
 * deletes the key through a Lua script only while the key still holds that value. lock spins until
 * it succeeds or the thread is interrupted, tryLock makes one pass, and the timed tryLock loops
 * until its budget is used up.
 */
package com.valdanix.sds.lock;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RedisLock {

    @Autowired
    private StringRedisTemplate template;

    /**
     * Lock lifetime is carried inside the stored value; the SETNX and GETSET calls here set no
     * Redis expiry on the key.
     */
    private int defaultLockTimeout = 10000; // ms

    /**
     * Pause between the optimistic and the pessimistic attempt in each round of lock().
     */
    private int defaultSleepIntervalMs = 10; // ms

    private final Charset charset = Charset.forName("UTF8");

    /**
     * Milliseconds added to the current time in getCacheValue; setLockTimeOut changes it for later
     * acquisitions on every thread, since the field is shared.
     */
    private int lockTimeOut = defaultLockTimeout; // ms

    /**
     * Per-thread map from key to the value this thread last wrote, so release finds a value only
     * on the thread that acquired the lock.
     */
    private final ThreadLocal<Map<String, String>> heldValues = ThreadLocal.withInitial(HashMap::new);

    /**
     * Returns 1 after deleting the key when it still holds the caller's value, else 0, so a holder
     * whose lock was taken over leaves the new holder's key alone.
     */
    private final DefaultRedisScript<Long> releaseScript = new DefaultRedisScript<Long>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    public boolean lock(final String key) {
        // Thread.interrupted() clears the interrupt flag while testing it, so an interrupted
        // caller gets false with the flag reset.
        while (!Thread.interrupted()) {
            if (getLockOptimistic(key)) {
                return true;
            }
            try {
                Thread.sleep(defaultSleepIntervalMs);
            } catch (Exception e) {
                // ignore;
            }
            if (getLockPessimistic(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One SETNX attempt, then one expiry check; it never sleeps.
     */
    public boolean tryLock(String key) {
        if (getLockOptimistic(key)) {
            return true;
        }

        if (getLockPessimistic(key)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when this thread holds no value for the key, for example on a second release.
     */
    public void release(String key) {
        String value = heldValues.get().remove(key);
        if (value != null) {
            template.execute(releaseScript, Collections.singletonList(key), value);
        }
    }

    public boolean tryLock(String key, int timeout, TimeUnit unit) {
        // The budget is kept in nanoseconds, e.g. 50 ms gives 50,000,000, and each round subtracts
        // the nanoTime elapsed.
        long nanosTimeout = unit.toNanos(timeout);
        long lastTime = System.nanoTime();
        while (!Thread.interrupted()) {
            if (getLockOptimistic(key)) {
                return true;
            }
            // The check comes after the first SETNX, so a zero or negative timeout still makes one
            // optimistic attempt and skips the pessimistic one.
            if (nanosTimeout <= 0L) {
                return false;
            }
            if (getLockPessimistic(key)) {
                return true;
            }

            long now = System.nanoTime();
            nanosTimeout -= now - lastTime;
            lastTime = now;
        }
        return false;
    }

    /**
     * An empty or missing value falls back to SETNX. Otherwise the expiry is parsed from the
     * value, and once the current time reaches it, GETSET writes a fresh value and returns the one
     * it replaced.
     */
    private final boolean getLockPessimistic(final String key) {
        String currentValue = template.opsForValue().get(key);

        if (StringUtils.isEmpty(currentValue)) {
            // 如果 key 不存在直接重新调用该方法加锁
            if (getLockOptimistic(key)) {
                return true;
            }
        } else if (System.currentTimeMillis() >= getExpireTime(currentValue)) {
            // 锁已经过期，锁的重入性，直接加锁
            // 并且直接获取旧值
            String cacheValue = getCacheValue();
            String newValue = template.execute(new RedisCallback<String>() {
                @Override
                public String doInRedis(RedisConnection connection) throws DataAccessException {
                    byte[] oldValue = connection.getSet(key.getBytes(charset), cacheValue.getBytes(charset));
                    // key 可能已被删除，此时没有旧值
                    return oldValue == null ? null : new String(oldValue);
                }
            });

            // 把得到的值与旧值作比较
            // 如果相等，或者 newValue 已经为空
            if (currentValue.equals(newValue) || StringUtils.isEmpty(newValue)) {
                // Success when GETSET returned the value read earlier or nothing; e.g. read
                // "a;1000", GETSET returns "a;1000", so the lock is taken.
                heldValues.get().put(key, cacheValue);
                return true;
            }
        }

        return false;
    }

    /**
     * Records the fresh value in heldValues only when SETNX reports that the key was created.
     */
    private boolean getLockOptimistic(String key) {
        return template.execute(new RedisCallback<Boolean>() {
            @Override
            public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                String cacheValue = getCacheValue();
                boolean success = connection.setNX(key.getBytes(charset), cacheValue.getBytes(charset));
                if (success) {
                    heldValues.get().put(key, cacheValue);
                }
                return success;
            }
        });
    }

    /**
     * With lockTimeOut 10000 and current time 5000 this yields "<uuid>;15000".
     */
    private String getCacheValue() {
        return UUID.randomUUID().toString() + ";" + String.valueOf(System.currentTimeMillis() + lockTimeOut);
    }

    /**
     * Takes the text after the first ';'; a value without one throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    private long getExpireTime(String cacheValue) {
        return Long.parseLong(cacheValue.split(";")[1]);
    }

    /**
     * Locks already held keep the expiry stored in their value; only later acquisitions use the
     * new timeout.
     */
    public void setLockTimeOut(int lockTimeOut) {
        this.lockTimeOut = lockTimeOut;
    }
}
