/*
 * Binds the generic filter DAO to the ApplicationErrorView entity and records each occurrence of
 * an already stored application error as a new row, tied to its page view, session and timestamp.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ApplicationErrorView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_application_error_view, one row per application error occurrence.
 */
public class ApplicationErrorViewDAO extends GenericFilterDAO<ApplicationErrorView> {

    public ApplicationErrorViewDAO(Integer threadId) {
        super(threadId);
    }

    /**
     * Hands GenericFilterDAO the entity class that its generic queries and saves work with for
     * this table.
     */
    @Override
    public Class<ApplicationErrorView> getGenericClass() {
        return ApplicationErrorView.class;
    }

    /**
     * Adds one view row on every call.
     */
    public void saveApplicationErrorView(Integer applicationErrorId, long pageViewId, long sessionId, int timestamp, DBInfo c) throws DaoException {
        // The null second argument is the insert form that callers of ApiCallDAO use too, so
        // repeated occurrences of one error in one page view each get their own row.
        saveOrUpdateEntity(new ApplicationErrorView(applicationErrorId, pageViewId, sessionId, timestamp), null, c);
    }
}
