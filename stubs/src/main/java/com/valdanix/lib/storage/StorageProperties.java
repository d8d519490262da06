// Replacement of the maker's shared library storage settings of com.valdanix.lib.storage, written from its callers in SDS.
package com.valdanix.lib.storage;

import java.time.Duration;

/**
 * Hot and cold storage of factor data. The hot database holds the recent data, back to
 * {@code hot.retention} before now; the cold database holds the rest. Bound, for example, as
 * {@code sds.read.storage.hot.database=mongodb}, {@code sds.read.storage.hot.retention=30d},
 * {@code sds.read.storage.cold.database=tsdb}.
 */
public class StorageProperties {

    private Storage hot = new Storage();

    private Storage cold = new Storage();

    public Storage getHot() {
        return hot;
    }

    public void setHot(Storage hot) {
        this.hot = hot;
    }

    public Storage getCold() {
        return cold;
    }

    public void setCold(Storage cold) {
        this.cold = cold;
    }

    /**
     * One storage tier.
     */
    public static class Storage {

        private DatabaseEnum database;

        /** How far back from now the tier holds data; null means without limit. */
        private Duration retention;

        public DatabaseEnum getDatabase() {
            return database;
        }

        public void setDatabase(DatabaseEnum database) {
            this.database = database;
        }

        public Duration getRetention() {
            return retention;
        }

        public void setRetention(Duration retention) {
            this.retention = retention;
        }
    }
}
