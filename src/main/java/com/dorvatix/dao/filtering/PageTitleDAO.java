package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageTitle;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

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
        PageTitle result = new PageTitle();
        result.setTitle(title);
        result.setHash(hash);
        return findOrCreate(result, "SELECT * FROM #propertydb#.da_page_title WHERE hash = ?", c, hash);
    }
}
