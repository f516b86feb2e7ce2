package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Table;

/**
 * Links a page view and its session to a Monetate segment. Rows are written by
 * the DAO's upsert; (pageviewid, segmentid) is the table's primary key.
 */
@Table(name = "da_monetatesegment_pageview")
public class MonetatesegmentPageview {

    private long pageviewid;
    private long segmentid;
    private long sessionid;
}
