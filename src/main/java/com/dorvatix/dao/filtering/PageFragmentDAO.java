package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageFragment;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;

/**
 * DAO for da_page_fragment, one row per distinct fragment text.
 */
public class PageFragmentDAO extends GenericFilterDAO<PageFragment> {

    public PageFragmentDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageFragment> getGenericClass() {
        return PageFragment.class;
    }

    /**
     * The stored fragment, created when it is new.
     */
    public PageFragment find(String fragment, DBInfo c) throws DaoException {
        String hash = ProcessorUtils.getMD5(fragment);
        PageFragment result = findByHash(hash, c);
        if (result == null) {
            result = new PageFragment();
            result.setFragment(fragment);
            result.setHash(hash);
            try {
                saveOrUpdateEntity(result, null, c);
            } catch (DaoException e) {
                // Another thread stored the same fragment first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                result = findByHash(hash, c);
            }
        }
        return result;
    }

    private PageFragment findByHash(String hash, DBInfo c) throws DaoException {
        List<PageFragment> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_page_fragment WHERE hash = ?", c, hash);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
