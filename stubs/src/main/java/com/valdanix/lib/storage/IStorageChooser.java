// Replacement of the maker's shared library interface com.valdanix.lib.storage.IStorageChooser, written from its callers in SDS.
package com.valdanix.lib.storage;

/**
 * Picks the service that serves a database.
 */
public interface IStorageChooser<T> {

    /**
     * The service registered for the database, or null when there is none.
     */
    T choose(DatabaseEnum database);

    /**
     * The service of the hot database when the queried span starts inside the hot retention window
     * (or the hot tier has no limit, or no cold database is set), otherwise the service of the cold
     * database.
     */
    default T choose(StorageProperties storage, Long startTime, Long endTime) {
        StorageProperties.Storage hot = storage.getHot();
        StorageProperties.Storage cold = storage.getCold();
        if (cold == null || cold.getDatabase() == null || hot.getRetention() == null) {
            return choose(hot.getDatabase());
        }
        long hotFrom = System.currentTimeMillis() - hot.getRetention().toMillis();
        if (startTime != null && startTime >= hotFrom) {
            return choose(hot.getDatabase());
        }
        return choose(cold.getDatabase());
    }
}
