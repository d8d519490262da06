/*
 * Holds sort-order constants; the nested enum maps any sort string onto one of its two names.
 */
package com.valdanix.sds.tsdb.constant;

public interface TsdbConstant {

    /**
     * 排序 默认降序，也就是时间离当前越近越排前面
     */
    enum Sort {
        /**
         * 升序
         */
        Asc,

        /**
         * 降序
         */
        Desc;

        /**
         * Matching ignores case, so "asc" yields "Asc", while null, "desc" or any other text falls
         * back to "Desc".
         */
        public static String getOrder(String sort) {
            if(Asc.name().equalsIgnoreCase(sort)) return Asc.name();
            return Desc.name();
        }


    }


}
