package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MonetatesegmentPageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_monetatesegment_pageview, which links page views and their sessions to Monetate
 * segments.
 */
public class MonetatesegmentPageviewDAO extends GenericFilterDAO<MonetatesegmentPageview> {

    public MonetatesegmentPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MonetatesegmentPageview> getGenericClass() {
        return MonetatesegmentPageview.class;
    }

    /**
     * Links the page view to the Monetate segment; a link that already exists is kept once.
     */
    public void saveSegmentPageView(long segmentId, long pageViewId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_monetatesegment_pageview (pageviewid, segmentid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, segmentId, sessionId);
    }
}
