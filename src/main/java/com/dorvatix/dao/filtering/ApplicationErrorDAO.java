package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ApplicationError;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

/**
 * DAO for da_application_error, one row per distinct error text.
 */
public class ApplicationErrorDAO extends GenericFilterDAO<ApplicationError> {

    public ApplicationErrorDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<ApplicationError> getGenericClass() {
        return ApplicationError.class;
    }

    /**
     * The row for this error text, created when absent; never null.
     */
    public ApplicationError getApplicationError(String error, DBInfo c) throws DaoException {
        ApplicationError found = find(error, c);
        if (found == null) {
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_application_error (error) VALUES (?) ON DUPLICATE KEY UPDATE error = error", c, error);
            found = find(error, c);
        }
        return found;
    }

    private ApplicationError find(String error, DBInfo c) throws DaoException {
        List<ApplicationError> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_application_error WHERE error = ?", c, error);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
