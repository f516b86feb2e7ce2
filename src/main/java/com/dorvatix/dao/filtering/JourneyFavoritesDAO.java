package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.JourneyFavorite;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_journey_favorites, the sessions marked as favourite.
 */
public class JourneyFavoritesDAO extends GenericFilterDAO<JourneyFavorite> {

    public JourneyFavoritesDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<JourneyFavorite> getGenericClass() {
        return JourneyFavorite.class;
    }

    /**
     * Records the session as favourite at the current server time; a session already recorded
     * keeps its first time.
     */
    public void save(int websiteId, long sessionId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_journey_favorites (websiteid, sessionid, time) VALUES (?, ?, UNIX_TIMESTAMP()) "
                + "ON DUPLICATE KEY UPDATE sessionid = sessionid", c, websiteId, sessionId);
    }
}
