package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MaxymiserPageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_maxymiser_pageview, which links page views and their sessions to Maxymiser
 * experiences.
 */
public class MaxymiserPageviewDAO extends GenericFilterDAO<MaxymiserPageview> {

    public MaxymiserPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MaxymiserPageview> getGenericClass() {
        return MaxymiserPageview.class;
    }

    /**
     * Links the page view to the Maxymiser experience; a link that already exists is kept once.
     */
    public void savePageView(long experienceId, long pageViewId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_maxymiser_pageview (pageviewid, experienceid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, experienceId, sessionId);
    }
}
