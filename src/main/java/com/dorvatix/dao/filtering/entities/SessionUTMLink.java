package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * The UTM value (a Utm id) a session arrived with, for one UTM type.
 */
@Table(name = "da_session_utm_link")
public class SessionUTMLink {

    @EmbeddedId
    private SessionUTMLinkPK sessionUTMLinkPK;
    private int value;

    public SessionUTMLink() {
    }

    public SessionUTMLink(SessionUTMLinkPK pk) {
        this.sessionUTMLinkPK = pk;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
