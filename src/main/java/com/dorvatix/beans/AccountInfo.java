package com.dorvatix.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One account as the accounts web service describes it: its database server and database, its
 * file server, its allowances and its websites. Missing keys take the defaults false, 0 and "".
 */
public class AccountInfo {

    private int accountId;
    private String accountNumber;
    private String dbHost;
    private String dbUsername;
    private String dbPassword;
    private String database;
    private String fileServer;
    private boolean readOnlyDb;
    private boolean assetStoring;
    private boolean splitDatabase;
    private boolean resourceProxy;
    private int pageViewsAllowance;
    private int retentionLimit;
    private String startDate;
    private List<PropertyInfo> properties;

    /**
     * @param accountId the key of the account in the answer
     * @param account the account entry
     * @param dbServer the dbServers entry the account names, or null when there is none
     * @param fileServerHost the host of the fileServer entry the account names ("" when none)
     * @param properties the account's websites
     */
    public AccountInfo(int accountId, JSONObject account, JSONObject dbServer, String fileServerHost,
            List<PropertyInfo> properties) {
        this.accountId = accountId;
        accountNumber = account.optString("account", "");
        dbHost = dbServer != null ? dbServer.optString("host", null) : null;
        dbUsername = dbServer != null ? dbServer.optString("username", "") : null;
        dbPassword = dbServer != null ? dbServer.optString("password", "") : null;
        database = account.optString("database", "");
        fileServer = fileServerHost;
        readOnlyDb = account.optBoolean("readOnlyDb");
        assetStoring = account.optBoolean("assetStoring");
        splitDatabase = account.optBoolean("splitDatabase");
        resourceProxy = account.optBoolean("resourceProxy");
        pageViewsAllowance = account.optInt("pageViewsAllowance");
        retentionLimit = account.optInt("retentionLimit");
        startDate = account.optString("startDate", "");
        this.properties = new ArrayList<PropertyInfo>(properties);
    }

    /**
     * A new DBInfo for the account's database on its database server, without a connection.
     */
    public DBInfo generateDBInfo() {
        DBInfo info = new DBInfo();
        info.setHost(dbHost);
        info.setUsername(dbUsername);
        info.setPassword(dbPassword);
        info.setDaAccount(accountNumber);
        if (!database.isEmpty()) {
            info.setDatabase(database);
        }
        return info;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * The account code, e.g. "da-10011".
     */
    public String getAccountNumber() {
        return accountNumber;
    }

    public String getFileServer() {
        return fileServer;
    }

    public boolean isReadOnlyDb() {
        return readOnlyDb;
    }

    public boolean isAssetStoring() {
        return assetStoring;
    }

    /**
     * When true, DBInfos must be scoped to one website with setWebsiteId.
     */
    public boolean isSplitDatabase() {
        return splitDatabase;
    }

    public boolean isResourceProxy() {
        return resourceProxy;
    }

    public int getPageViewsAllowance() {
        return pageViewsAllowance;
    }

    /**
     * 0 or less means no limit.
     */
    public int getRetentionLimit() {
        return retentionLimit;
    }

    /**
     * "yyyy-MM-dd"; page views are counted from this day.
     */
    public String getStartDate() {
        return startDate;
    }

    public List<PropertyInfo> getProperties() {
        return properties;
    }

    /**
     * The account's website with that id, or null when it has none.
     */
    public PropertyInfo getProperty(int websiteId) {
        for (PropertyInfo property : properties) {
            if (property.getId() == websiteId) {
                return property;
            }
        }
        return null;
    }
}
