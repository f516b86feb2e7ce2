package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.SessionDimensionLink;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_session_dimension_link, the values of custom dimensions with scope "session".
 */
public class SessionDimensionLinkDAO extends GenericFilterDAO<SessionDimensionLink> {

    public SessionDimensionLinkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<SessionDimensionLink> getGenericClass() {
        return SessionDimensionLink.class;
    }

    /**
     * Sets the slot's value; a later value for the same slot replaces the earlier one.
     */
    public void save(long sessionId, int slot, int websiteId, String value, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_session_dimension_link (sessionid, slot, websiteid, value) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE websiteid = VALUES(websiteid), value = VALUES(value)", c, sessionId, slot, websiteId, value);
    }
}
