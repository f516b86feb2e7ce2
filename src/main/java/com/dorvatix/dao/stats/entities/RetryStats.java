package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * How many retried hits with one retry code a collection server sent in one hour. The key is
 * (date, hour, collectionServer, retryCode).
 */
@Table(name = "retry_stats", schema = "server_stats")
public class RetryStats {

    private Date date;
    private int hour;
    private String collectionServer;
    private String retryCode;
    private int count;
}
