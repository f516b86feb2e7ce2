package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.GlobalmaxerPageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_globalmaxer_pageview, which links page views and their sessions to GlobalMaxer
 * variations.
 */
public class GlobalmaxerPageviewDAO extends GenericFilterDAO<GlobalmaxerPageview> {

    public GlobalmaxerPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<GlobalmaxerPageview> getGenericClass() {
        return GlobalmaxerPageview.class;
    }

    /**
     * Links the page view to the variation (its external id); a link that already exists is kept
     * once. Unlike the other integrations, the page view id comes first.
     */
    public void save(long pageViewId, int variationId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_globalmaxer_pageview (pageviewid, variationid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, variationId, sessionId);
    }
}
