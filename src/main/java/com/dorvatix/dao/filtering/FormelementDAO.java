package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormElement;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_formelement, the elements of each form, keyed by form, selector, name and
 * data-di-id.
 */
public class FormelementDAO extends GenericFilterDAO<FormElement> {

    public FormelementDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FormElement> getGenericClass() {
        return FormElement.class;
    }

    /**
     * Registers the element, or updates the title and type of the one registered with the same
     * selector, name and data-di-id.
     */
    public void saveFormElement(int websiteId, Long formId, String selector, String title, String name, String diId, String type, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_formelement (websiteid, formid, selector, title, name, diid, type) VALUES (?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE title = VALUES(title), type = VALUES(type)", c, websiteId, formId, selector, title, name, diId, type);
    }

    /**
     * The id of the form's element, or 0 when it is not registered. With selectorOnly (the only
     * value callers pass) the first element with this selector is taken whatever its name and
     * data-di-id; otherwise those must match too.
     */
    public long getFormElementId(int websiteId, Long formId, String selector, String name, String diId, DBInfo c, boolean selectorOnly) throws DaoException {
        if (selectorOnly) {
            return getLongResult("SELECT id FROM #propertydb#.da_formelement WHERE websiteid = ? AND formid = ? AND selector = ? ORDER BY id LIMIT 1",
                    c, websiteId, formId, selector);
        }
        return getLongResult("SELECT id FROM #propertydb#.da_formelement WHERE websiteid = ? AND formid = ? AND selector = ? AND name = ? AND diid = ?",
                c, websiteId, formId, selector, name, diId);
    }
}
