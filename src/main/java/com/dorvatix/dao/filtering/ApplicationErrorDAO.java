package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ApplicationError;
import com.dorvatix.exceptions.DaoException;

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
     * The row for this error text, created when absent; null when the insert hits the unique key and
     * the query still finds no row.
     */
    public ApplicationError getApplicationError(String error, DBInfo c) throws DaoException {
        return findOrCreate(new ApplicationError(error), "SELECT * FROM #propertydb#.da_application_error WHERE error = ?", c, error);
    }
}
