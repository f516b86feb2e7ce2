/*
 * Builds a canned accounts web service response as relaxed JSON-like text, with one account (key
 * 18), one website (key 276) and the db, processing and file servers that the account points to.
 * The caller's host is filled in for every server except file server 5618, and the database
 * credentials are read from Settings each time the text is built.
 */
package com.dorvatix.base;

import com.dorvatix.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities to simulate results from the accounts web service.
 */
public class AccountsUtils {

    /**
     * Private so the class is only used through its static method.
     */
    private AccountsUtils() {

    }

    /**
     * Returns a result from the accounts web service. The mock data holds one client (id 18) with one website
     * (id 276).
     *
     * @param host String with the host of all the servers required to run the test.
     * @return the mocked web service response
     */
    public static String getAccountsWSResult(String host) {
        // The account's startDate is the day the text is built, formatted yyyy-MM-dd, so it
        // changes from run to run.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("{accounts: {\n");
        sb.append("18: {\n");
        sb.append("account: \"da-10011\",\n");
        sb.append("dbServer: 8,\n");
        sb.append("fileServer: 5621,\n");
        // The ids listed here match the keys of the server maps further down: dbServer 8,
        // processing server 5620 and file server 5621.
        sb.append("processingServer: [\n");
        sb.append("5620\n");
        sb.append("], ");
        sb.append("database: \"analytic_data_da-10011\",\n");
        sb.append("readOnlyDb: false,\n");
        sb.append("logStats: true,\n");
        sb.append("leadInfo: true,\n");
        sb.append("assetStoring: false,\n");
        sb.append("numJourneys: 5,\n");
        sb.append("pageViewsAllowance: 10000,\n");
        sb.append("startDate: \"").append(date).append("\"\n");
        sb.append("}},");
        sb.append("websites: {\n");
        sb.append("276: {\n");
        sb.append("id: 276,\n");
        sb.append("account: \"da-10011\",\n");
        sb.append("accountId: 18,\n");
        sb.append("pageSpecialParams: \"\",\n");
        sb.append("flagDataReceived: false,\n");
        sb.append("flagClicksReceived: false,\n");
        sb.append("flagInteractionsReceived: false,\n");
        sb.append("flagScrollsReceived: false,\n");
        sb.append("flagGoalsReceived: false,\n");
        sb.append("hasRegexPaths: false,\n");
        sb.append("formCollection: 1,\n");
        sb.append("hybridApp: true,\n");
        sb.append("pageViewsAllowance: 8000,\n");
        sb.append("interactionHeatmaps: true,\n");
        // Written as a bare null, so this value is absent rather than a number or a string.
        sb.append("pageviewSizeLimit: null,\n");
        sb.append("domains: [\n");
        sb.append("\"*.invalid.com\",\n");
        sb.append("\"vendor-site.example\",\n");
        sb.append("\"*.vendor-site.example\"\n");
        sb.append("]\n");
        sb.append("}},");
        sb.append("dbServers: {\n");
        sb.append("8: {\n");
        // The db server and processing server get the same host and the same Settings credentials,
        // so one test server can play both roles.
        sb.append("host: \"").append(host).append("\",\n");
        sb.append("username: \"").append(Settings.getDbUsername()).append("\",\n");
        sb.append("password: \"").append(Settings.getDbPassword()).append("\"\n");
        sb.append("}\n");
        sb.append("},\n");
        sb.append("processingServer: {\n");
        sb.append("5620: {\n");
        sb.append("host: \"").append(host).append("\",\n");
        sb.append("username: \"").append(Settings.getDbUsername()).append("\",\n");
        sb.append("password: \"").append(Settings.getDbPassword()).append("\"\n");
        sb.append("}\n");
        sb.append("},");
        sb.append("fileServer: {\n");
        sb.append("5618: {\n");
        // 5618 has a fixed host and is not referenced by account 18; only 5621 uses the caller's
        // host.
        sb.append("host: \"test-collection.collector.example\"\n");
        sb.append("},\n");
        sb.append("5621: {\n");
        sb.append("host: \"").append(host).append("\"\n");
        sb.append("}\n");
        sb.append("}}");
        return sb.toString();
    }
}
