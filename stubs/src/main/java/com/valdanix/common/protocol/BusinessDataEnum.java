// Replacement of the maker's shared library enum com.valdanix.common.protocol.BusinessDataEnum, written from its callers in SDS.
package com.valdanix.common.protocol;

/**
 * Kinds of business data handed to other systems; the name is the tag on the wire.
 */
public enum BusinessDataEnum {
    /** Device factor data stored by SDS. */
    SDS_DATA
}
