package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_form_view, one row per form and page view. A row's items counts the form items
 * (form views from processFormView, form meta from processFormMeta) that were added to it.
 */
public class FormViewDAO extends GenericFilterDAO<FormView> {

    public FormViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FormView> getGenericClass() {
        return FormView.class;
    }

    /**
     * The session's latest view of the form, or null when there is none. With onPage (the only
     * value callers pass) only views on this page count, otherwise views on any page.
     */
    public FormView getFormViewData(int websiteId, long sessionId, long pageId, Long formId, DBInfo c, boolean onPage) throws DaoException {
        if (onPage) {
            return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_form_view WHERE websiteid = ? AND sessionid = ? AND formid = ? AND pageid = ? "
                    + "ORDER BY id DESC LIMIT 1", c, websiteId, sessionId, formId, pageId);
        }
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_form_view WHERE websiteid = ? AND sessionid = ? AND formid = ? "
                + "ORDER BY id DESC LIMIT 1", c, websiteId, sessionId, formId);
    }

    /**
     * Adds the outcome that form meta reports for an earlier view of the form (er: errors shown,
     * cs: completed, both 0 or 1) to the stored row of formView and counts the item; formView
     * itself is left as read. The page view the meta came from is not stored; the other ids must
     * match the view's.
     */
    public void updateFormView(FormView formView, int er, int cs, int websiteId, long pageViewId, long pageId, long sessionId, Long formId, int count, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_form_view SET errors = errors + ?, completed = completed | ?, items = items + ? "
                + "WHERE id = ? AND websiteid = ? AND sessionid = ? AND pageid = ? AND formid = ?",
                c, er, cs, count, formView.getId(), websiteId, sessionId, pageId, formId);
    }

    /**
     * The view of the form in this page view, created at timestamp when absent; count is added to
     * its items either way.
     */
    public FormView saveFormView(int websiteId, long pageViewId, long pageId, long sessionId, Long formId, int count, int timestamp, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_form_view (websiteid, sessionid, pageviewid, pageid, formid, time, items) VALUES (?, ?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE items = items + VALUES(items)", c, websiteId, sessionId, pageViewId, pageId, formId, timestamp, count);
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_form_view WHERE pageviewid = ? AND formid = ?", c, pageViewId, formId);
    }
}
