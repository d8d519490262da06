/*
 * Indexes the injected IFilter beans by the filtering type each one reports, so callers can pick a
 * filter by type number once init has built the map.
 */
package com.valdanix.sds.factor.filtering;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilterManager {
    private Logger log = LoggerFactory.getLogger(FilterManager.class);

    @Autowired
    private List<IFilter> filters;

    private Map<Integer, IFilter> filterMap;

    @PostConstruct
    public void init() {
        filterMap = new HashMap<>();
        for (IFilter filter : filters) {
            // Filters that report the same type overwrite each other, so the last one in list
            // order wins.
            filterMap.put(filter.getFilteringType(), filter);
        }
    }

    /**
     * Returns null, with an info log, for a type no filter reported.
     */
    public IFilter getFilter(int filterType) {
        IFilter filter = filterMap.get(filterType);
        if (filter == null) {
            log.info("can not find the filter,filterType:{}", filterType);
        }
        return filter;
    }
}
