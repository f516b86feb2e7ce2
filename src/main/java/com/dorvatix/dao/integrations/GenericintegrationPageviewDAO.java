package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.GenericintegrationPageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_genericintegration_pageview, which links page views and their sessions to generic
 * integration variations.
 */
public class GenericintegrationPageviewDAO extends GenericFilterDAO<GenericintegrationPageview> {

    public GenericintegrationPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<GenericintegrationPageview> getGenericClass() {
        return GenericintegrationPageview.class;
    }

    /**
     * Links the page view to the variation; a link that already exists is kept once.
     */
    public void save(long variationId, long pageViewId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_genericintegration_pageview (pageviewid, variationid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, variationId, sessionId);
    }
}
