package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * Page views started on the generation date per page, for one website of an account database
 * (dbname).
 */
@Table(name = "page_stats", schema = "server_stats")
public class PageStats {

    private Date date;
    private String dbname;
    private int websiteid;
    private int pageid;
    private long pageviews;

    public int getWebsiteid() {
        return websiteid;
    }

    public int getPageid() {
        return pageid;
    }

    public long getPageviews() {
        return pageviews;
    }
}
