/*
 * Reads and writes per-page-view interaction metrics such as click, move and scroll timings,
 * distances and speeds. Saving looks up an existing row by page view id so that each page view
 * keeps a single metrics row. The range queries join metrics to page views and sessions and filter
 * on the session's website, start time and, in the device variants, its mobile value. Lookups by
 * session either filter the entity directly or aggregate one averaged row in SQL.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.MetricsPageview;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;

import java.util.List;

public class MetricsPageviewDAO extends GenericFilterDAO<MetricsPageview> {

    private static final DILogger LOG = new DILogger(MetricsPageviewDAO.class.getName());

    public MetricsPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MetricsPageview> getGenericClass() {
        return MetricsPageview.class;
    }

    /**
     * Persists an entry into da_metrics_pageview table, updating the existing entry for the same page view
     *
     * @return The saved entry
     */
    public MetricsPageview save(MetricsPageview metricsPageview, DBInfo dbInfo) throws DaoException {

        SearchCriteria criteria = new SearchCriteria();
        criteria.addFilter("pageviewid", metricsPageview.getPageviewid(),
                SearchCriteria.FilterCriterion.FilterType.EQUALS);
        // Only the first match is used, so if several rows share a page view id, the others are
        // left untouched.
        List<MetricsPageview> results = filterBy(criteria, dbInfo);
        if (!results.isEmpty()) {
            // Copying the stored id makes the next call update that row instead of inserting a
            // second row for the same page view.
            metricsPageview.setId(results.get(0).getId());
            metricsPageview = saveOrUpdateEntity(metricsPageview, metricsPageview.getId(), dbInfo);
        } else {
            metricsPageview = saveOrUpdateEntity(metricsPageview, null, dbInfo);
        }
        return metricsPageview;
    }

    /**
     * Day offsets count back from now with 86400 seconds per day, and both bounds are strict. For
     * example, lowerLimit 7 and upperLimit 1 select sessions that started between seven days and
     * one day ago, so lowerLimit must be the larger number for any row to match.
     */
    public List<MetricsPageview> getMetrics(int websiteId, int lowerLimit, int upperLimit, DBInfo dbInfo) throws DaoException {

        String query = "select m.* "
                + "from #propertydb#.da_metrics_pageview m join #propertydb#.da_page_view pv on (pv.id=m.pageviewid) "
                + "join #propertydb#.da_session s on (pv.sessionid=s.id) "
                + "where s.websiteid = " + websiteId + " "
                + "and s.starttime>UNIX_TIMESTAMP()-86400*" + lowerLimit + " "
                + "and s.starttime<UNIX_TIMESTAMP()-86400*" + upperLimit;

        return getSQLQueryResult(query, dbInfo);
    }

    public List<MetricsPageview> getMetricsByDevice(int websiteId, int lowerLimit, int upperLimit, int deviceId, DBInfo dbInfo) throws DaoException {

        String query = "select m.* "
                + "from #propertydb#.da_metrics_pageview m join #propertydb#.da_page_view pv on (pv.id=m.pageviewid) "
                + "join #propertydb#.da_session s on (pv.sessionid=s.id) "
                + "where s.mobile = " + deviceId + " and s.websiteid = " + websiteId + " "
                + "and s.starttime>UNIX_TIMESTAMP()-86400*" + lowerLimit + " "
                + "and s.starttime<UNIX_TIMESTAMP()-86400*" + upperLimit;

        return getSQLQueryResult(query, dbInfo);
    }

    /**
     * Has no upper bound: limit 3 returns metrics for every session of the website that started
     * within the last three days.
     */
    public List<MetricsPageview> getLatestMetrics(int websiteId, int limit, DBInfo dbInfo) throws DaoException {

        String query = "select m.* "
                + "from #propertydb#.da_metrics_pageview m join #propertydb#.da_page_view pv on (pv.id=m.pageviewid) "
                + "join #propertydb#.da_session s on (pv.sessionid=s.id) "
                + "where s.websiteid = " + websiteId + " "
                + "and s.starttime>UNIX_TIMESTAMP()-86400*" + limit;

        return getSQLQueryResult(query, dbInfo);
    }

    public List<MetricsPageview> getLatestMetricsByDevice(int websiteId, int limit, int deviceId, DBInfo dbInfo) throws DaoException {

        String query = "select m.* "
                + "from #propertydb#.da_metrics_pageview m join #propertydb#.da_page_view pv on (pv.id=m.pageviewid) "
                + "join #propertydb#.da_session s on (pv.sessionid=s.id) "
                + "where s.mobile = " + deviceId + " and s.websiteid = " + websiteId + " "
                + "and s.starttime>UNIX_TIMESTAMP()-86400*" + limit;

        return getSQLQueryResult(query, dbInfo);
    }

    /**
     * Filters on the metrics row's own sessionid column, with no join to sessions.
     */
    public List<MetricsPageview> getSessionMetrics(long sessionId, DBInfo dbInfo) throws DaoException {

        SearchCriteria criteria = new SearchCriteria();
        criteria.addFilter("sessionid", sessionId, SearchCriteria.FilterCriterion.FilterType.EQUALS);

        return filterBy(criteria, dbInfo);
    }

    /**
     * Timing averages are divided by 1000 and rounded to two places, so an average of 2340 becomes
     * 2.34. Distances are rounded to whole numbers and speeds to two places. The clicknumber field
     * receives the count of non-null click numbers, not their average, and each alias fills the
     * same-named field of the returned entity.
     */
    public MetricsPageview getSessionAvg(long sessionId, DBInfo dbInfo) throws DaoException {

        String query = "SELECT count(clicknumber) as 'clicknumber', "
                + "round(avg(firstclicktime)/1000,2) as 'firstclicktime', "
                + "round(avg(firstmovetime)/1000,2) as 'firstmovetime', "
                + "round(avg(firstscrolltime)/1000,2) as 'firstscrolltime', "
                + "round(avg(mousedistance)) as 'mousedistance', "
                + "round(avg(scrolldistance)) as 'scrolldistance', "
                + "round(avg(avgmousespeed),2) as 'avgmousespeed', "
                + "round(avg(avgscrollspeed),2) as 'avgscrollspeed' "
                + "FROM #propertydb#.`da_metrics_pageview` "
                + "WHERE sessionid = " + sessionId;

        List<MetricsPageview> results = getSQLQueryResult(query, dbInfo);

        if (!results.isEmpty()) {
            return results.get(0);
        }
        // An empty result yields a blank entity, so callers never receive null.
        return new MetricsPageview();
    }

}
