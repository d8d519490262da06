// Replacement of the maker's shared library enum com.valdanix.lib.storage.DatabaseEnum, written from its callers in SDS.
package com.valdanix.lib.storage;

/**
 * Databases that factor data can be stored in; the names are the setting values.
 */
public enum DatabaseEnum {
    mongodb,
    tsdb,
    tdengine
}
