package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A query string (the part after "?") seen on page views, stored once per account; hash is the
 * MD5 of the query and makes it unique.
 */
@Table(name = "da_page_query")
public class PageQuery {

    @Id
    private Integer id;
    private String query;
    private String hash;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
