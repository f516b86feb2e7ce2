package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.AdobeTargetPageview;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_adobetarget_pageview, which links page views and their sessions to Adobe Target
 * variations.
 */
public class AdobeTargetPageviewDAO extends GenericFilterDAO<AdobeTargetPageview> {

    public AdobeTargetPageviewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<AdobeTargetPageview> getGenericClass() {
        return AdobeTargetPageview.class;
    }

    /**
     * Links the page view to the Adobe Target variation; a link that already exists is kept once.
     */
    public void save(long variationId, long pageViewId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_adobetarget_pageview (pageviewid, variationid, sessionid) "
                + "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE sessionid = VALUES(sessionid)",
                c, pageViewId, variationId, sessionId);
    }
}
