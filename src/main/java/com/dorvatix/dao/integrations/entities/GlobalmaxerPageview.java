package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Table;

/**
 * Links a page view and its session to a GlobalMaxer variation (its external id). Rows are written
 * by the DAO's upsert; (pageviewid, variationid) is the table's primary key.
 */
@Table(name = "da_globalmaxer_pageview")
public class GlobalmaxerPageview {

    private long pageviewid;
    private int variationid;
    private long sessionid;
}
