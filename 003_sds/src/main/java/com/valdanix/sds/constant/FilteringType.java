/*
 * Numeric filter-type codes; 0 selects the median filter.
 */
package com.valdanix.sds.constant;

public interface FilteringType {
    /**中值过滤器**/
    int MEDIAN = 0;
}
