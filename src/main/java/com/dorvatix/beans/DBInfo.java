package com.dorvatix.beans;

import java.sql.Connection;

/**
 * Where a DAO call runs: the database server and credentials, the account whose database
 * #propertydb# stands for, and the connection to use. With no connection set, the DAO takes a
 * pooled one for the thread id.
 */
public class DBInfo {

    private String host;
    private String username;
    private String password;
    private String daAccount;
    private String database;
    private Integer websiteId;
    private Integer threadId;
    private Connection connection;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDaAccount() {
        return daAccount;
    }

    public void setDaAccount(String daAccount) {
        this.daAccount = daAccount;
    }

    /**
     * The database that #propertydb# stands for: the one set, else "analytic_data_" + an account
     * code such as "da-10011", else the account name itself (e.g. server_stats).
     */
    public String getDatabase() {
        if (database != null) {
            return database;
        }
        return daAccount != null && daAccount.startsWith("da-") ? "analytic_data_" + daAccount : daAccount;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Integer getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(Integer websiteId) {
        this.websiteId = websiteId;
    }

    public Integer getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
