package com.dorvatix.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One website (property) of an account, as the accounts web service describes it. Missing keys
 * take the defaults false, 0, "" and an empty domain list; a missing or null pageviewSizeLimit
 * means no limit.
 */
public class PropertyInfo {

    private int id;
    private String pageSpecialParams;
    private boolean flagDataReceived;
    private boolean flagGoalsReceived;
    private boolean hasRegexPaths;
    private int formCollection;
    private boolean hybridApp;
    private boolean interactionHeatmaps;
    private int pageViewsAllowance;
    private int retentionAllowance;
    private Integer pageviewSizeLimit;
    private String userAgent;
    private List<String> domain;
    private boolean leadInfo;
    private boolean logStats;

    /**
     * @param website the website entry of the web service answer
     * @param account the entry of the account that owns it (leadInfo and logStats are set per
     *        account)
     */
    public PropertyInfo(JSONObject website, JSONObject account) {
        id = website.optInt("id");
        pageSpecialParams = website.optString("pageSpecialParams", "");
        flagDataReceived = website.optBoolean("flagDataReceived");
        flagGoalsReceived = website.optBoolean("flagGoalsReceived");
        hasRegexPaths = website.optBoolean("hasRegexPaths");
        formCollection = website.optInt("formCollection");
        hybridApp = website.optBoolean("hybridApp");
        interactionHeatmaps = website.optBoolean("interactionHeatmaps");
        pageViewsAllowance = website.optInt("pageViewsAllowance");
        retentionAllowance = website.optInt("retentionAllowance");
        pageviewSizeLimit = website.isNull("pageviewSizeLimit") ? null : website.optInt("pageviewSizeLimit");
        userAgent = website.optString("userAgent", "");
        domain = new ArrayList<String>();
        JSONArray domains = website.optJSONArray("domains");
        if (domains != null) {
            for (int i = 0; i < domains.length(); i++) {
                domain.add(domains.optString(i, ""));
            }
        }
        leadInfo = account.optBoolean("leadInfo");
        logStats = account.optBoolean("logStats");
    }

    public int getId() {
        return id;
    }

    /**
     * Comma-separated query parameters kept in page paths; never null.
     */
    public String getPageSpecialParams() {
        return pageSpecialParams;
    }

    public boolean isFlagDataReceived() {
        return flagDataReceived;
    }

    public boolean isFlagGoalsReceived() {
        return flagGoalsReceived;
    }

    public boolean isHasRegexPaths() {
        return hasRegexPaths;
    }

    /**
     * 2 means tagged forms, another positive value untagged, 0 or less the default.
     */
    public int getFormCollection() {
        return formCollection;
    }

    public boolean isHybridApp() {
        return hybridApp;
    }

    public boolean isInteractionHeatmaps() {
        return interactionHeatmaps;
    }

    /**
     * 0 or less means unlimited.
     */
    public int getPageViewsAllowance() {
        return pageViewsAllowance;
    }

    /**
     * 0 or less means no process limit.
     */
    public int getRetentionAllowance() {
        return retentionAllowance;
    }

    /**
     * Null means no limit.
     */
    public Integer getPageviewSizeLimit() {
        return pageviewSizeLimit;
    }

    /**
     * A custom user agent for proxy fetches; "" means the default one.
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The configured domains; a leading "*" is a wildcard.
     */
    public List<String> getDomain() {
        return domain;
    }

    public boolean isLeadInfo() {
        return leadInfo;
    }

    public boolean isLogStats() {
        return logStats;
    }
}
