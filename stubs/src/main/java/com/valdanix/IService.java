// Replacement of the maker's shared library interface com.valdanix.IService, written from its callers in SDS.
package com.valdanix;

/**
 * Base interface of an exported service facade.
 */
public interface IService {

    /**
     * Releases whatever the service holds.
     */
    void dispose();
}
