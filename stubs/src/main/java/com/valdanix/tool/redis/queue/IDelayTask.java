// Replacement of the maker's shared library interface com.valdanix.tool.redis.queue.IDelayTask, written from its callers in SDS.
package com.valdanix.tool.redis.queue;

/**
 * Work done on an item once its delay in a {@link RedisDelayQueue} has passed.
 */
public interface IDelayTask<T> {

    void doTask(T item);
}
