package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.DaError;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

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
     * The row for this error, created when absent; never null.
     */
    public DaError getError(String errorString, String errorUrl, int line, int column, DBInfo c) throws DaoException {
        DaError found = find(errorString, errorUrl, line, column, c);
        if (found == null) {
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_error (error, errorurl, linenumber, columnnumber) VALUES (?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE error = error", c, errorString, errorUrl, line, column);
            found = find(errorString, errorUrl, line, column, c);
        }
        return found;
    }

    private DaError find(String errorString, String errorUrl, int line, int column, DBInfo c) throws DaoException {
        List<DaError> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_error WHERE error = ? AND errorurl = ? AND linenumber = ? AND columnnumber = ?",
                c, errorString, errorUrl, line, column);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
