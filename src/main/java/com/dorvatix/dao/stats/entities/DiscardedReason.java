package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * How many requests of one type a website had discarded for one reason (a ProcessorErrors name)
 * in one hour. The key is (date, hour, websiteid, type, reason); rows are written by the DAO's
 * upsert.
 */
@Table(name = "discarded_reasons", schema = "server_stats")
public class DiscardedReason {

    private Date date;
    private int hour;
    private int websiteid;
    private String type;
    private String reason;
    private int count;
}
