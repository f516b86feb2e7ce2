package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * Sessions started on the generation date per browser and version, for one website of an account
 * database (dbname).
 */
@Table(name = "browser_stats", schema = "server_stats")
public class BrowserStats {

    private Date date;
    private String dbname;
    private int websiteid;
    private String browser;
    private String browserversion;
    private long sessions;

    public int getWebsiteid() {
        return websiteid;
    }

    public String getBrowser() {
        return browser;
    }

    public String getBrowserversion() {
        return browserversion;
    }

    public long getSessions() {
        return sessions;
    }
}
