package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Table;

/**
 * Links a page view and its session to a Maxymiser experience. Rows are written by
 * the DAO's upsert; (pageviewid, experienceid) is the table's primary key.
 */
@Table(name = "da_maxymiser_pageview")
public class MaxymiserPageview {

    private long pageviewid;
    private long experienceid;
    private long sessionid;
}
