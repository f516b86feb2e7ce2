package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.exceptions.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Page-view counts of websites since a date (the account start date), over the page views of the
 * sessions that started on or after it, for the page-view allowance checks.
 * <p>
 * "Collected" page views are the allowance used beyond one credit per page view: a page view
 * whose data exceeds the page-view size limit is charged more credits
 * (da_pageview_metadata.credits, see PageviewMetadataDAO.addPageViewData), and every credit above
 * the first counts as one more page view. Page views plus collected page views is thus the
 * allowance the website has used.
 */
public class AccountPageViewsDAO extends GenericFilterDAO<PageView> {

    public AccountPageViewsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageView> getGenericClass() {
        return PageView.class;
    }

    public long getPageViews(Date startDate, int websiteId, DBInfo c) throws DaoException {
        return getLongResult("SELECT COUNT(pv.id) FROM #propertydb#.da_session s JOIN #propertydb#.da_page_view pv ON (pv.sessionid = s.id) "
                + "WHERE s.websiteid = ? AND s.starttime >= ?", c, websiteId, toEpochSeconds(startDate));
    }

    public long getCollectedPageViews(Date startDate, int websiteId, DBInfo c) throws DaoException {
        return getLongResult("SELECT SUM(md.credits - 1) FROM #propertydb#.da_pageview_metadata md JOIN #propertydb#.da_page_view pv ON (pv.id = md.id) "
                + "JOIN #propertydb#.da_session s ON (s.id = pv.sessionid) WHERE md.credits > 1 AND s.websiteid = ? AND s.starttime >= ?", c, websiteId,
                toEpochSeconds(startDate));
    }

    /**
     * The page views of all the websites together.
     */
    public long getTotalPageViews(Date startDate, List<Integer> websiteIds, DBInfo c) throws DaoException {
        if (websiteIds == null || websiteIds.isEmpty()) {
            return 0L;
        }
        List<Object> params = new ArrayList<Object>(websiteIds);
        params.add(toEpochSeconds(startDate));
        String placeholders = String.join(", ", Collections.nCopies(websiteIds.size(), "?"));
        return getLongResult("SELECT COUNT(pv.id) FROM #propertydb#.da_session s JOIN #propertydb#.da_page_view pv ON (pv.sessionid = s.id) "
                + "WHERE s.websiteid IN (" + placeholders + ") AND s.starttime >= ?", c, params.toArray());
    }

    private static long toEpochSeconds(Date date) {
        return date.getTime() / 1000L;
    }
}
