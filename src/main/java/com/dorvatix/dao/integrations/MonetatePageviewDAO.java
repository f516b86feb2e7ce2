package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MonetatePageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_monetate_pageview, which links page views and their sessions to Monetate variations.
 */
public class MonetatePageviewDAO extends GenericFilterDAO<MonetatePageview> {

    public MonetatePageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MonetatePageview> getGenericClass() {
        return MonetatePageview.class;
    }

    /**
     * Links the page view to the Monetate variation; a link that already exists is kept once.
     */
    public void savePageView(long variationId, long pageViewId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_monetate_pageview (pageviewid, variationid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, variationId, sessionId);
    }
}
