package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.PageStats;
import com.dorvatix.exceptions.DaoException;

import org.apache.commons.lang.time.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * DAO for server_stats.page_stats: per account database, website and page, the page views started
 * on the generation date.
 */
public class PageStatsDAO extends GenericStatsDAO<PageStats> {

    public PageStatsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageStats> getGenericClass() {
        return PageStats.class;
    }

    /**
     * The rows of the newest generation date.
     */
    public List<PageStats> getLatest(DBInfo statsClient) throws DaoException {
        return getSQLQueryResult("SELECT * FROM server_stats.page_stats "
                + "WHERE date = (SELECT MAX(date) FROM server_stats.page_stats) "
                + "ORDER BY dbname, websiteid, pageviews DESC", statsClient);
    }

    /**
     * Counts today's page views per website and page in the account database and stores the counts
     * under today's date, replacing those of an earlier run today.
     */
    public void generateStats(DBInfo statsClient, DBInfo accountClient) throws DaoException {
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        List<PageStats> counts = getSQLQueryResult("SELECT p.websiteid, pv.pageid, COUNT(*) AS pageviews "
                + "FROM #propertydb#.da_page_view pv JOIN #propertydb#.da_page p ON (p.id = pv.pageid) "
                + "WHERE pv.starttime >= ? GROUP BY p.websiteid, pv.pageid",
                accountClient, today.getTime() / 1000);
        java.sql.Date date = new java.sql.Date(today.getTime());
        for (PageStats row : counts) {
            executeUpdate("INSERT INTO server_stats.page_stats (date, dbname, websiteid, pageid, pageviews) "
                    + "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE pageviews = VALUES(pageviews)",
                    statsClient, date, accountClient.getDatabase(), row.getWebsiteid(), row.getPageid(),
                    row.getPageviews());
        }
    }
}
