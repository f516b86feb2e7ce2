package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.GenericDAO;
import com.dorvatix.exceptions.DaoException;

import java.sql.SQLException;
import java.util.Map;

/**
 * Base of the DAOs whose tables live in the server_stats database.
 */
public abstract class GenericStatsDAO<T> extends GenericDAO<T> {

    public GenericStatsDAO(Integer threadId) {
        super(threadId);
    }

    /**
     * The value of column myValue in the first row; 0 when there is no row or it is null.
     */
    protected double getDoubleResult(String sql, DBInfo dbInfo) throws DaoException {
        Map<String, String> row = getStringSQLQueryResult(sql, dbInfo);
        return row.get("myValue") == null ? 0d : Double.parseDouble(row.get("myValue"));
    }

    /**
     * Whether the DBInfo's connection answers within timeout seconds (0 waits without limit).
     */
    protected boolean isConnectionAlive(DBInfo dbInfo, int timeout) {
        try {
            return getConnection(dbInfo).isValid(timeout);
        } catch (SQLException e) {
            return false;
        }
    }
}
