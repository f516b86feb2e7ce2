package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Form;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_form, the forms of each website keyed by the hash of their elements.
 */
public class FormDAO extends GenericFilterDAO<Form> {

    public FormDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Form> getGenericClass() {
        return Form.class;
    }

    /**
     * The website's form with this hash, or null when none is registered.
     */
    public Form getByWebsiteAndHash(int websiteId, String hash, DBInfo c) throws DaoException {
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_form WHERE websiteid = ? AND hash = ?", c, websiteId, hash);
    }

    /**
     * Registers a form (not ignored) and returns it. When another thread registered the same hash
     * meanwhile, that row is returned unchanged.
     */
    public Form saveFormData(int websiteId, String hash, String selector, String title, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_form (websiteid, hash, selector, title, ignored) VALUES (?, ?, ?, ?, 0) "
                + "ON DUPLICATE KEY UPDATE hash = hash", c, websiteId, hash, selector, title);
        return getByWebsiteAndHash(websiteId, hash, c);
    }
}
