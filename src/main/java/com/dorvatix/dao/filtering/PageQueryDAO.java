package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageQuery;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_page_query, one row per distinct query string.
 */
public class PageQueryDAO extends GenericFilterDAO<PageQuery> {

    public PageQueryDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageQuery> getGenericClass() {
        return PageQuery.class;
    }

    /**
     * The stored query, created when it is new.
     */
    public PageQuery find(String query, DBInfo c) throws DaoException {
        String hash = ProcessorUtils.getMD5(query);
        PageQuery result = new PageQuery();
        result.setQuery(query);
        result.setHash(hash);
        return findOrCreate(result, "SELECT * FROM #propertydb#.da_page_query WHERE hash = ?", c, hash);
    }
}
