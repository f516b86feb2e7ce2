package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Table;

/**
 * Links a page view and its session to a generic integration variation. Rows are written by
 * the DAO's upsert; (pageviewid, variationid) is the table's primary key.
 */
@Table(name = "da_genericintegration_pageview")
public class GenericintegrationPageview {

    private long pageviewid;
    private long variationid;
    private long sessionid;
}
