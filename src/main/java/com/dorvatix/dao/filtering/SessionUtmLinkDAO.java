package com.dorvatix.dao.filtering;

import com.dorvatix.dao.filtering.entities.SessionUTMLink;

/**
 * DAO for da_session_utm_link, the UTM values sessions arrived with; the generic methods are all
 * its callers need.
 */
public class SessionUtmLinkDAO extends GenericFilterDAO<SessionUTMLink> {

    public SessionUtmLinkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<SessionUTMLink> getGenericClass() {
        return SessionUTMLink.class;
    }
}
