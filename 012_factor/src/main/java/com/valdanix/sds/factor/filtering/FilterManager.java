/*
 * Indexes every injected IFilter bean by the filtering type it reports, so callers can fetch the
 * filter for a configured type. The map is built in init after injection; getFilter logs and
 * returns null when no filter has that type.
 */
package com.valdanix.sds.factor.filtering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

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
            // When two filters report the same type, only the later one in list order is kept.
            filterMap.put(filter.getFilteringType(), filter);
        }
    }

    public IFilter getFilter(int filterType) {
        IFilter filter = filterMap.get(filterType);
        if (filter == null) {
            log.info("can not find the filter,filterType:{}", filterType);
        }

        return filter;
    }


}
