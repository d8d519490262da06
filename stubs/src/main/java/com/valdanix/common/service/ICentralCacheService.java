// Replacement of the maker's shared library interface com.valdanix.common.service.ICentralCacheService, written from its callers in SDS.
package com.valdanix.common.service;

/**
 * The central cache under its older package; the same contract as
 * {@link com.valdanix.util.redis.ICentralCacheService}.
 */
public interface ICentralCacheService extends com.valdanix.util.redis.ICentralCacheService {
}
