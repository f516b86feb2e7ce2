package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.DaError;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_error, one row per distinct script error (message, URL, line and column).
 */
public class ErrorDAO extends GenericFilterDAO<DaError> {

    public ErrorDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<DaError> getGenericClass() {
        return DaError.class;
    }

    /**
     * The row for this error, created when absent; null when the insert hits the unique key and
     * the query still finds no row.
     */
    public DaError getError(String errorString, String errorUrl, int line, int column, DBInfo c) throws DaoException {
        return findOrCreate(new DaError(errorString, errorUrl, line, column),
                "SELECT * FROM #propertydb#.da_error WHERE error = ? AND errorurl = ? AND linenumber = ? AND columnnumber = ?",
                c, errorString, errorUrl, line, column);
    }
}
