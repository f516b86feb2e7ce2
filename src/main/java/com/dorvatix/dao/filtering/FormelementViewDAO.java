package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.FormElementView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_formelement_view, one row per form element and form view, whose counters callers
 * accumulate.
 */
public class FormelementViewDAO extends GenericFilterDAO<FormElementView> {

    public FormelementViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FormElementView> getGenericClass() {
        return FormElementView.class;
    }

    /**
     * The element's row in the form view, created at timestamp with zero counters when absent;
     * never null.
     */
    public FormElementView getFormElementViewId(int websiteId, Long formViewId, long formElementId, int timestamp, DBInfo c) throws DaoException {
        FormElementView found = find(formViewId, formElementId, c);
        if (found == null) {
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_formelement_view (websiteid, formviewid, formelementid, time) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE formviewid = formviewid", c, websiteId, formViewId, formElementId, timestamp);
            found = find(formViewId, formElementId, c);
        }
        return found;
    }

    private FormElementView find(Long formViewId, long formElementId, DBInfo c) throws DaoException {
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_formelement_view WHERE formviewid = ? AND formelementid = ?",
                c, formViewId, formElementId);
    }
}
