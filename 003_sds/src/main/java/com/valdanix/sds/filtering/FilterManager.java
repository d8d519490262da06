package com.valdanix.sds.filtering;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 过滤管理（获取对应的过滤算法）
 */
@Component("filteringFilterManager")
public class FilterManager {

    private Logger log= LoggerFactory.getLogger(FilterManager.class);

    /**
     * 过滤算法集合
     */
    @Autowired
    private List<IFilter> filters;

    private Map<Integer, IFilter> filterMap;

    /**
     * Indexes the filters by their filtering type.
     */
    @PostConstruct
    public void init() {
        // If two filters report the same type, the one later in the injected list replaces the
        // earlier one.
        filterMap = Maps.newHashMap();
        for (IFilter filter : filters) {
            filterMap.put(filter.getFilteringType(), filter);
        }
    }

    /**
     * Returns the filter for the given type, or null if there is none.
     */
    public IFilter getFilter(int filterType) {
        // Callers must handle null. Every miss is logged at info level.
        IFilter filter = filterMap.get(filterType);
        if (filter == null) {
            log.info("can not find the filter,filterType:{}",filterType);
        }
        return filter;
    }
}
