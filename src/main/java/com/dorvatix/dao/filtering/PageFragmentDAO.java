/*
 * Stores each fragment text once in da_page_fragment, keyed by the MD5 hash of the text, and
 * returns the row through the inherited findOrCreate.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageFragment;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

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
        // The lookup matches on the hash rather than the text. The new entity carries both the
        // hash and the text, so a row created here is found again by the same hash.
        String hash = ProcessorUtils.getMD5(fragment);
        PageFragment result = new PageFragment();
        result.setFragment(fragment);
        result.setHash(hash);
        return findOrCreate(result, "SELECT * FROM #propertydb#.da_page_fragment WHERE hash = ?", c, hash);
    }
}
