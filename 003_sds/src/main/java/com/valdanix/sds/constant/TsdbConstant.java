/*
 * Holds the sort-direction enum, whose parser defaults to descending.
 */
package com.valdanix.sds.constant;

public interface TsdbConstant {

    enum Sort{
        Asc,Desc;

        /**
         * The match ignores case: "asc" gives "Asc", while null or any other text gives "Desc".
         */
        public static String getOrder(String sort){
            if(Asc.name().equalsIgnoreCase(sort)){
                return Asc.name();
            }
            return Desc.name();
        }
    }
}
