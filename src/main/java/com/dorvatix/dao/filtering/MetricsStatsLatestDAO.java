/*
 * Keeps and reads the latest statistics of each website in da_metrics_stats_latest, through the
 * helpers inherited from GenericFilterDAO. save writes one upsert whose values come from the
 * entity and its key object, and a duplicate key overwrites every statistic column and the date.
 * getByWebsiteId reads all of a website's rows back.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.MetricsStatsLatest;
import com.dorvatix.dao.filtering.entities.MetricsStatsPK;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

/**
 * DAO for da_metrics_stats_latest, which keeps one row per website, metric and device: the
 * latest calculated statistics.
 */
public class MetricsStatsLatestDAO extends GenericFilterDAO<MetricsStatsLatest> {

    public MetricsStatsLatestDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MetricsStatsLatest> getGenericClass() {
        return MetricsStatsLatest.class;
    }

    /**
     * Stores the statistics, replacing the row of the same website, metric and device.
     */
    public void save(MetricsStatsLatest latest, DBInfo c) throws DaoException {
        // The key object carries website, metric, device and date. The date is among the columns
        // replaced on a duplicate key, so a newer date overwrites the existing row.
        MetricsStatsPK pk = latest.getMetricsStatsPK();
        // The parameters follow the column list in order. The date is passed as a java.sql.Date
        // built from its milliseconds, so getDate() must not be null.
        executeUpdate("INSERT INTO #propertydb#.da_metrics_stats_latest (websiteid, metric, device, date, lowerfirstvalue, lowersecondvalue, upperfirstvalue, "
                + "uppersecondvalue, average, median) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE date = VALUES(date), "
                + "lowerfirstvalue = VALUES(lowerfirstvalue), lowersecondvalue = VALUES(lowersecondvalue), upperfirstvalue = VALUES(upperfirstvalue), "
                + "uppersecondvalue = VALUES(uppersecondvalue), average = VALUES(average), median = VALUES(median)", c,
                pk.getWebsiteId(), pk.getMetric(), pk.getDevice(), new java.sql.Date(pk.getDate().getTime()), latest.getLowerFirstValue(), latest.getLowerSecondValue(),
                latest.getUpperFirstValue(), latest.getUpperSecondValue(), latest.getAverage(), latest.getMedian());
    }

    /**
     * Rows come back ordered by metric, then device, so each metric's devices arrive together.
     */
    public List<MetricsStatsLatest> getByWebsiteId(int websiteId, DBInfo c) throws DaoException {
        return getSQLQueryResult("SELECT * FROM #propertydb#.da_metrics_stats_latest WHERE websiteid = ? ORDER BY metric, device", c, websiteId);
    }
}
