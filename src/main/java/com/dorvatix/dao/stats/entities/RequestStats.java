package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * Processed and discarded requests of one type for a website in one hour. The key is (date,
 * hour, websiteid, type); rows are written by the DAO's upsert.
 */
@Table(name = "request_stats", schema = "server_stats")
public class RequestStats {

    private Date date;
    private int hour;
    private int websiteid;
    private String type;
    private int processed;
    private int discarded;
}
