package com.dorvatix.dao.filtering.entities;

import java.util.Objects;

/**
 * Key of SessionUTMLink: the session id (column id) and the UTM type (campaign, medium or
 * source).
 */
public class SessionUTMLinkPK {

    private long id;
    private String type;

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionUTMLinkPK)) {
            return false;
        }
        SessionUTMLinkPK other = (SessionUTMLinkPK) o;
        return id == other.id && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }
}
