package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageTitle;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;

/**
 * DAO for da_page_title, one row per distinct title text.
 */
public class PageTitleDAO extends GenericFilterDAO<PageTitle> {

    public PageTitleDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageTitle> getGenericClass() {
        return PageTitle.class;
    }

    /**
     * The stored title, created when it is new.
     */
    public PageTitle find(String title, DBInfo c) throws DaoException {
        String hash = ProcessorUtils.getMD5(title);
        PageTitle result = findByHash(hash, c);
        if (result == null) {
            result = new PageTitle();
            result.setTitle(title);
            result.setHash(hash);
            try {
                saveOrUpdateEntity(result, null, c);
            } catch (DaoException e) {
                // Another thread stored the same title first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                result = findByHash(hash, c);
            }
        }
        return result;
    }

    private PageTitle findByHash(String hash, DBInfo c) throws DaoException {
        List<PageTitle> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_page_title WHERE hash = ?", c, hash);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
