package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageQuery;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;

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
        PageQuery result = findByHash(hash, c);
        if (result == null) {
            result = new PageQuery();
            result.setQuery(query);
            result.setHash(hash);
            try {
                saveOrUpdateEntity(result, null, c);
            } catch (DaoException e) {
                // Another thread stored the same query first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                result = findByHash(hash, c);
            }
        }
        return result;
    }

    private PageQuery findByHash(String hash, DBInfo c) throws DaoException {
        List<PageQuery> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_page_query WHERE hash = ?", c, hash);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
