package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.BrowserStats;
import com.dorvatix.exceptions.DaoException;

import org.apache.commons.lang.time.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * DAO for server_stats.browser_stats: per account database, website, browser and version, the
 * sessions started on the generation date.
 */
public class BrowserStatsDAO extends GenericStatsDAO<BrowserStats> {

    public BrowserStatsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<BrowserStats> getGenericClass() {
        return BrowserStats.class;
    }

    /**
     * The rows of the newest generation date.
     */
    public List<BrowserStats> getLatest(DBInfo statsClient) throws DaoException {
        return getSQLQueryResult("SELECT * FROM server_stats.browser_stats "
                + "WHERE date = (SELECT MAX(date) FROM server_stats.browser_stats) "
                + "ORDER BY dbname, websiteid, sessions DESC", statsClient);
    }

    /**
     * Counts today's sessions per website, browser and version in the account database and stores
     * the counts under today's date, replacing those of an earlier run today.
     */
    public void generateStats(DBInfo statsClient, DBInfo accountClient) throws DaoException {
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        List<BrowserStats> counts = getSQLQueryResult("SELECT s.websiteid, COALESCE(s.browser, '') AS browser, "
                + "COALESCE(s.browserversion, '') AS browserversion, COUNT(*) AS sessions "
                + "FROM #propertydb#.da_session s WHERE s.starttime >= ? "
                + "GROUP BY s.websiteid, COALESCE(s.browser, ''), COALESCE(s.browserversion, '')",
                accountClient, today.getTime() / 1000);
        java.sql.Date date = new java.sql.Date(today.getTime());
        for (BrowserStats row : counts) {
            executeUpdate("INSERT INTO server_stats.browser_stats (date, dbname, websiteid, browser, browserversion, sessions) "
                    + "VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE sessions = VALUES(sessions)",
                    statsClient, date, accountClient.getDatabase(), row.getWebsiteid(), row.getBrowser(),
                    row.getBrowserversion(), row.getSessions());
        }
    }
}
