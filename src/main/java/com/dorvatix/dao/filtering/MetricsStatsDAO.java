/*
 * Computes and caches distribution statistics for one metric column of the page-view metrics
 * table, keyed by date, website, metric name and device. calculate stores a row once: its 1st,
 * 10th, 50th, 90th and 99th percentiles are read from a sorted list of values built in SQL, and
 * its average comes from a second query. recalculateMedian refills only the median of a stored
 * row, computing it with the database's GetPercentile function. Every query counts only values
 * above zero in sessions between the two day offsets, and device 3 drops the device filter.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.MetricsStats;
import com.dorvatix.dao.filtering.entities.MetricsStatsPK;
import com.dorvatix.enums.MetricsTypes;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.ProcessorUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MetricsStatsDAO extends GenericFilterDAO<MetricsStats> {

    private static final DILogger LOG = new DILogger(MetricsStatsDAO.class.getName());

    public MetricsStatsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MetricsStats> getGenericClass() {
        return MetricsStats.class;
    }

    /**
     * Inserts with a null id when no row has this composite key, otherwise updates the row under
     * that key.
     */
    public MetricsStats save(MetricsStats statsMetric, DBInfo dbInfo) throws DaoException {

        if (getById(statsMetric.getMetricsStatsPK(), dbInfo) == null) {
            return saveOrUpdateEntity(statsMetric, null, dbInfo);
        } else {
            return saveOrUpdateEntity(statsMetric, statsMetric.getMetricsStatsPK(), dbInfo);
        }
    }

    /**
     * The median is recomputed only when it is null or 0; a stored nonzero median is returned as
     * is. If there is no row yet, the full calculation runs instead.
     */
    public MetricsStats recalculateMedian(Date date, int daysBehind, int upperLimit, MetricsTypes type, int websiteId, int device, DBInfo dbInfo) throws DaoException {

        MetricsStatsPK pk = new MetricsStatsPK(date, websiteId, type.getName(), device);
        MetricsStats metric = getById(pk, dbInfo);
        if (metric == null) {
            // Not calculated yet; do it and return current metricsStats
            return calculate(date, daysBehind, upperLimit, type, websiteId, device, dbInfo);
        } else if (metric.getMedian() == null || metric.getMedian() == 0) {
            // Median not calculated yet
            String query = "SELECT #propertydb#.GetPercentile("
                    + "GROUP_CONCAT(m." + type.getName() + " "
                    + "                       ORDER BY m." + type.getName() + " "
                    + "                       SEPARATOR ','),50,COUNT(*)) as 'median' FROM "
                    + "#propertydb#" + ".da_metrics_pageview m  JOIN "
                    + "#propertydb#" + ".da_page_view pv ON (pv.id = m.pageviewid) JOIN "
                    + "#propertydb#" + ".da_session s ON (pv.sessionid = s.id)"
                    + " WHERE  "
                    + "s.starttime > UNIX_TIMESTAMP() - 86400 * " + daysBehind
                    + " AND s.starttime < UNIX_TIMESTAMP() - 86400 * " + upperLimit
                    + " AND s.websiteid=" + websiteId + " AND m." + type.getName() + " > 0";
            // Device 3 covers all devices, so no device filter is applied
            if (device != 3) {
                query += " AND s.mobile=" + device;
            }
            List<MetricsStats> results = getSQLQueryResult(query, dbInfo);
            // With no result row, the metric is returned unchanged and nothing is written.
            if (!results.isEmpty()) {
                metric.setMedian(results.get(0).getMedian());
                saveOrUpdateEntity(metric, pk, dbInfo);
            }
        }
        return metric;
    }

    /**
     * A stored row is returned without recomputation, so each key is calculated at most once. The
     * average is merged into the percentile row before the single insert.
     */
    public MetricsStats calculate(Date date, int daysBehind, int upperLimit, MetricsTypes type, int websiteId, int device, DBInfo dbInfo) throws DaoException {

        MetricsStatsPK pk = new MetricsStatsPK(date, websiteId, type.getName(), device);
        MetricsStats metric = getById(pk, dbInfo);
        if (metric == null) {
            metric = calculatePercentiles(pk, daysBehind, upperLimit, type, websiteId, device, dbInfo);
            if (metric != null) {
                metric.setMetricsStatsPK(pk);
                MetricsStats avg = calculateAvg(daysBehind, upperLimit, type, websiteId, device, dbInfo);
                if (avg != null) {
                    metric.setAverage(avg.getAverage());
                }
                saveOrUpdateEntity(metric, null, dbInfo);
            } else {
                // Save avoiding duplicating this calculation
                metric = new MetricsStats(pk);
                saveOrUpdateEntity(metric, null, dbInfo);
            }
        }
        return metric;
    }

    /**
     * Returns null when the result map is empty. Otherwise each percentile is the token at index
     * size*p/100 using integer division. For 250 values this gives indexes 2, 25, 125, 225 and
     * 247, and a single value serves every percentile. Because p is below 100, the index stays
     * below size.
     */
    private MetricsStats calculatePercentiles(MetricsStatsPK pk, int daysBehind, int upperLimit, MetricsTypes type, int websiteId, int device, DBInfo dbInfo) throws DaoException {

        MetricsStats metric = null;

        String query = "SELECT GROUP_CONCAT(m." + type.getName()
                + " ORDER BY m." + type.getName() + " SEPARATOR ',') as 'stringValue'"
                + " FROM " + "#propertydb#" + ".da_metrics_pageview m  JOIN "
                + "#propertydb#" + ".da_page_view pv ON (pv.id = m.pageviewid) JOIN "
                + "#propertydb#" + ".da_session s ON (pv.sessionid = s.id)"
                + " WHERE  "
                + "s.starttime > UNIX_TIMESTAMP() - 86400 * " + daysBehind
                + " AND s.starttime < UNIX_TIMESTAMP() - 86400 * " + upperLimit
                + " AND s.websiteid=" + websiteId
                + " AND m." + type.getName() + " > 0";

        if (device != 3) {
            query += " AND s.mobile=" + device;
        }

        Map<String, String> results = getStringSQLQueryResult(query, dbInfo);

        if (!results.isEmpty()) {
            String value = results.get("stringValue");
            // The values arrive already sorted by GROUP_CONCAT's ORDER BY, which is what makes
            // indexing by position give percentiles.
            String[] tokens = value.split(",");

            metric = new MetricsStats(pk);
            int size = tokens.length;

            metric.setLowerFirstValue(ProcessorUtils.parseDouble(tokens[size * 1 / 100]));//first percentile
            metric.setLowerSecondValue(ProcessorUtils.parseDouble(tokens[size * 10 / 100]));//tenth percentile
            metric.setUpperFirstValue(ProcessorUtils.parseDouble(tokens[size * 90 / 100]));//ninetieth percentile
            metric.setUpperSecondValue(ProcessorUtils.parseDouble(tokens[size * 99 / 100]));//ninety-ninth percentile
            metric.setMedian(ProcessorUtils.parseDouble(tokens[size * 50 / 100]));//median
        }
        return metric;
    }

    /**
     * TRUNCATE cuts the mean to three decimals without rounding, so a sum of 10 over 3 rows gives
     * 3.333. A null return leaves the caller's average unset.
     */
    private MetricsStats calculateAvg(int daysBehind, int upperLimit, MetricsTypes type, int websiteId, int device, DBInfo dbInfo) throws DaoException {

        MetricsStats metric = null;

        String query = "SELECT  TRUNCATE("
                + "sum(m." + type.getName() + ")/count(*),3) as average"
                + " FROM " + "#propertydb#" + ".da_metrics_pageview m  JOIN "
                + "#propertydb#" + ".da_page_view pv ON (pv.id = m.pageviewid) JOIN "
                + "#propertydb#" + ".da_session s ON (pv.sessionid = s.id)"
                + " WHERE  "
                + "s.starttime > UNIX_TIMESTAMP() - 86400 * " + daysBehind
                + " AND s.starttime < UNIX_TIMESTAMP() - 86400 * " + upperLimit
                + " AND s.websiteid=" + websiteId
                + " AND m." + type.getName() + " > 0";

        if (device != 3) {
            query += " AND s.mobile=" + device;
        }

        List<MetricsStats> results = getSQLQueryResult(query, dbInfo);

        if (!results.isEmpty()) {
            metric = results.get(0);
        }
        return metric;
    }
}
