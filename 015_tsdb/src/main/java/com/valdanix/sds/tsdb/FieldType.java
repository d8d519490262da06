/*
 * Names three kinds of stored field and derives each one's field name from a base name plus that
 * kind's own suffix.
 */
package com.valdanix.sds.tsdb;

import com.google.common.base.Joiner;

public enum FieldType {
    NUMERIC {
        @Override
        public String suffix() {
            // Returning null is what makes fieldName hand back the base name unchanged.
            return null;
        }
    },
    RAW {
        @Override
        public String suffix() {
            return "r";
        }
    },
    FILTERED {
        @Override
        public String suffix() {
            return "fixed";
        }
    },
    ;

    /**
     * Guava's Joiner is immutable, so one shared instance serves every constant.
     */
    private static final Joiner JOINER = Joiner.on("_");

    /**
     * Joins the suffix with "_": NUMERIC keeps "abc", RAW gives "abc_r", FILTERED gives
     * "abc_fixed".
     */
    public String fieldName(String origin){
        if (suffix() != null) {
            return JOINER.join(origin, suffix());
        }
        return origin;
    }

    public abstract String suffix();
}
