package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.RetryStats;
import com.dorvatix.exceptions.DaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * DAO for server_stats.retry_stats: retried hits per collection server, retry code and hour.
 */
public class RetryStatsDAO extends GenericStatsDAO<RetryStats> {

    public RetryStatsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<RetryStats> getGenericClass() {
        return RetryStats.class;
    }

    /**
     * Adds the count (made since the last save) to the server's row of this retry code for the
     * current date and hour.
     */
    public void saveRetryStats(String collectionServer, String retryCode, int count, DBInfo c) throws DaoException {
        Calendar now = Calendar.getInstance();
        executeUpdate("INSERT INTO server_stats.retry_stats (date, hour, collectionServer, retryCode, `count`) "
                + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE `count` = `count` + VALUES(`count`)",
                c, new java.sql.Date(now.getTimeInMillis()), now.get(Calendar.HOUR_OF_DAY), collectionServer, retryCode, count);
    }

    /**
     * The rows of that date, by hour, server and retry code.
     */
    public List<RetryStats> getStats(Date date, DBInfo c) throws DaoException {
        return getSQLQueryResult("SELECT * FROM server_stats.retry_stats WHERE date = ? "
                + "ORDER BY hour, collectionServer, retryCode", c, new java.sql.Date(date.getTime()));
    }
}
