/*
 * Decides whether a factor code is to be filtered under one device's filtering config, using that
 * config's comma-separated factor codes. The constructor parses those codes once: a lone asterisk
 * matches every code, and otherwise the trimmed items form a set. A checker with no config, such
 * as the shared EMPTY one, answers false for every code.
 */
package com.valdanix.sds.filtering;

import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FilterChecker {
    public static final String WILDCARD = "*";
    public static final String SPLIT = ",";
    /**
     * Shared checker with no config; since init is never run for it, checkNeedFilter on it always
     * returns false.
     */
    public static final FilterChecker EMPTY = new FilterChecker(null);

    private Set<String> factorSet = new HashSet<>();
    private boolean matchAll;
    private DeviceFilteringConfigModel model;

    private FilterChecker(DeviceFilteringConfigModel model) {
        this.model = model;
        if (model != null) {
            init(model.getFactorCodes());
        }
    }

    public static FilterChecker emptyChecker() {
        return EMPTY;
    }

    /**
     * Returns a new checker for the given filtering configuration.
     */
    public static FilterChecker newChecker(DeviceFilteringConfigModel model) {
        return new FilterChecker(model);
    }

    /**
     * Null or empty text leaves the set empty and matchAll false, so nothing matches. The asterisk
     * matches all only when it is the whole text, so "*,F1" is split into the items * and F1.
     */
    private void init(String factorCodes) {
        if (factorCodes == null || "".equals(factorCodes)) {
            return;
        }
        if (WILDCARD.equals(factorCodes)) {
            matchAll = true;
        } else {
            String[] items = factorCodes.split(SPLIT);
            for (String item : items) {
                if (item != null) {
                    factorSet.add(item.trim());
                }
            }
        }
    }

    public DeviceFilteringConfigModel getModel() {
        return model;
    }

    /**
     * Incoming codes are compared without trimming, so a code with surrounding spaces misses a
     * trimmed set item; null or empty codes never match.
     */
    public boolean checkNeedFilter(String factorCode) {
        if (model == null || StringUtils.isEmpty(factorCode)) {
            return false;
        }

        if (matchAll) {
            return true;
        }

        return factorSet.contains(factorCode);
    }
}
