/*
 * Spring service that hands callers a query filter through the interface, building a new
 * DefaultQueryFilter on each call.
 */
package com.lc.ibps.base.db.query;

import com.lc.ibps.api.base.query.IQueryFilterCreateService;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.model.DefaultQueryFilter;

import org.springframework.stereotype.Service;

@Service
public class QueryFilterCreateService implements IQueryFilterCreateService {
    @Override
    public QueryFilter createDefaultFilter() {
        return new DefaultQueryFilter();
    }
}
