package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.RequestStats;
import com.dorvatix.exceptions.DaoException;

import java.util.Calendar;
import java.util.Date;

/**
 * DAO for server_stats.request_stats: processed and discarded requests per website, request type
 * and hour.
 */
public class RequestStatsDAO extends GenericStatsDAO<RequestStats> {

    public RequestStatsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<RequestStats> getGenericClass() {
        return RequestStats.class;
    }

    /**
     * Adds the counts (made since the last save) to the website's row of this type for the
     * current date and hour.
     */
    public void saveRequestStats(Integer websiteId, String type, int processed, int discarded, DBInfo c) throws DaoException {
        Calendar now = Calendar.getInstance();
        executeUpdate("INSERT INTO server_stats.request_stats (date, hour, websiteid, type, processed, discarded) "
                + "VALUES (?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE processed = processed + VALUES(processed), discarded = discarded + VALUES(discarded)",
                c, new java.sql.Date(now.getTimeInMillis()), now.get(Calendar.HOUR_OF_DAY), websiteId, type, processed, discarded);
    }

    /**
     * All requests (processed and discarded) of every website and type in that hour of that date.
     */
    public int getTotalRequests(Date date, int hour, DBInfo c) throws DaoException {
        return (int) getLongResult("SELECT COALESCE(SUM(processed + discarded), 0) FROM server_stats.request_stats "
                + "WHERE date = ? AND hour = ?", c, new java.sql.Date(date.getTime()), hour);
    }
}
