/*
 * Decides whether a factor code is subject to filtering under one device filtering configuration.
 * The configuration's code list is parsed once, at construction, into either a match-all flag or a
 * set of codes, and checkNeedFilter answers each code from that.
 */
package com.valdanix.sds.factor.filtering;

import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FilterChecker {
    // 通配符
    public static final String WILDCARD = "*";
    // 分隔符
    public static final String SPLIT = ",";

    // 空过滤器
    public static final FilterChecker EMPTY = new FilterChecker(null);

    private Set<String> factorSet = new HashSet<>();

    private boolean matchAll;

    private DeviceFilteringConfigModel model;

    /**
     * A null model skips parsing, so this checker, like EMPTY, reports that no code needs
     * filtering.
     */
    private FilterChecker(DeviceFilteringConfigModel model) {
        this.model = model;
        if (this.model != null) {
            init(model.getFactorCodes());
        }
    }

    public static FilterChecker emptyChecker() {
        return EMPTY;
    }

    public static FilterChecker newChecker(DeviceFilteringConfigModel model) {
        return new FilterChecker(model);
    }

    private void init(String factorCodes) {
        if (factorCodes == null || "".equals(factorCodes)) {
            return;
        }

        // Only the exact string "*" means every code; in "a,*" the star is stored as a literal
        // code.
        if (WILDCARD.equals(factorCodes)) {
            matchAll = true;
        } else {
            // Items are trimmed, so "a, b" yields a and b; an empty item is stored but never
            // matched, because empty codes are rejected.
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
