package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Table;

import java.util.Date;

/**
 * Size in bytes (data and indexes) of an account's database on a date.
 */
@Table(name = "account_sizes", schema = "server_stats")
public class AccountSizes {

    private Date date;
    private String account;
    private String dbname;
    private long size;

    public String getDbname() {
        return dbname;
    }

    public long getSize() {
        return size;
    }
}
