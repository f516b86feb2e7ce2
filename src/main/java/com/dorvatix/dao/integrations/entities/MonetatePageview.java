package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Table;

/**
 * Links a page view and its session to a Monetate variation (its action id). Rows are written by
 * the DAO's upsert; (pageviewid, variationid) is the table's primary key.
 */
@Table(name = "da_monetate_pageview")
public class MonetatePageview {

    private long pageviewid;
    private long variationid;
    private long sessionid;
}
