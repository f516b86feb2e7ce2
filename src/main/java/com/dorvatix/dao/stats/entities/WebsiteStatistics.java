/*
 * Holds one website's figures for one hour, keyed by WebsiteStatisticsPK. merge combines several
 * partial instances, each with only some fields set, into one row. Boxed fields use null to mean
 * "absent", so merge copies a real 0 but skips a missing value. The primitive collectionPeriod has
 * no null, so 0 plays that role for it instead.
 */
package com.dorvatix.dao.stats.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * Hourly statistics of a website: session, page view and allowance counts, journey flag shares,
 * discard ratios per request type and processing figures. Field names are the column labels of
 * the statistics queries. A null value is one no query has filled yet.
 */
@Table(name = "website_stats", schema = "server_stats")
public class WebsiteStatistics {

    /**
     * merge never touches this key, so the merged row keeps the account, website, date and hour it
     * already had; set it with setWebsiteStatisticsPK.
     */
    @EmbeddedId
    private WebsiteStatisticsPK websiteStatisticsPK;

    /**
     * Counts are Long rather than long so that null can mean "not filled". If this row has 40 and
     * other has null, merge keeps 40; if other has 0, the row becomes 0.
     */
    private Long totalSessions;
    private Long totalPageviews;
    private Long allowanceused;
    private Long uniquePages;
    private Long uniqueForms;
    private Long uniqueResources;
    /**
     * Averages, shares and sizes are boxed Doubles for the same reason: null is skipped by merge,
     * while 0.0 is copied.
     */
    private Double avgCompressed;
    private Double avgUncompressed;
    private Double exitCallPerc;
    private Double isPlayable;
    private Double incompleteHtml;
    private Double incompletePatch;
    private Double incompleteBase64Element;
    private Double incompleteSize;
    private Double unsupportedBrowser;
    private Double missingJourney;
    private Double maxJourneySize;
    // The hourly query labels this ratio discarded_page and the column is discarded_pages; the
    // field takes both.
    @Column(name = "discarded_pages")
    private Double discarded_page;
    /**
     * Each request type's discard figure is merged on its own, so a partial result carrying only
     * some types leaves the other types' values in place.
     */
    private Double discarded_perf;
    private Double discarded_click;
    private Double discarded_scroll;
    private Double discarded_resperf;
    private Double discarded_goal;
    private Double discarded_leadinfo;
    private Double discarded_leadscore;
    private Double discarded_integration;
    private Double discarded_error;
    private Double discarded_httperror;
    private Double discarded_html;
    private Double discarded_patch;
    /**
     * Processing figures follow the same null-means-absent rule in merge.
     */
    private Double avgProcessingDelta;
    private Double avgProcessingTime;
    private Double avgDataVersion;
    /**
     * Although the field is a Double, setScriptVersion takes a double and autoboxes it. A value
     * set that way is never null, so merge copies it even when it is 0.
     */
    private Double scriptVersion;
    private Double missingPv;
    private Double missingData;
    /** Days of collection so far; 0 until a query fills it. */
    private double collectionPeriod;

    /**
     * Can be null until setWebsiteStatisticsPK is called, because neither merge nor any other
     * method here assigns it.
     */
    public WebsiteStatisticsPK getWebsiteStatisticsPK() {
        return websiteStatisticsPK;
    }

    /**
     * Stores the given object itself, so later changes made through that same key object show up
     * in this row.
     */
    public void setWebsiteStatisticsPK(WebsiteStatisticsPK websiteStatisticsPK) {
        this.websiteStatisticsPK = websiteStatisticsPK;
    }

    public Long getTotalSessions() {
        return totalSessions;
    }

    public Long getTotalPageviews() {
        return totalPageviews;
    }

    /**
     * Returns 0 both for "not filled" and for a real zero; the primitive field cannot tell the two
     * apart.
     */
    public double getCollectionPeriod() {
        return collectionPeriod;
    }

    /**
     * Setting 0 here means that, when this row is later passed to merge as other, its collection
     * period is ignored.
     */
    public void setCollectionPeriod(double collectionPeriod) {
        this.collectionPeriod = collectionPeriod;
    }

    public void setScriptVersion(double scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    /**
     * Copies the values present in other (non-null, and a non-zero collection period) into this
     * row; the others keep their current values. The key is not copied.
     */
    public void merge(WebsiteStatistics other) {
        // other must not be null, since its fields are read directly. Each field is checked on its
        // own, so the order of these steps does not change the result.
        if (other.totalSessions != null) {
            totalSessions = other.totalSessions;
        }
        if (other.totalPageviews != null) {
            totalPageviews = other.totalPageviews;
        }
        if (other.allowanceused != null) {
            allowanceused = other.allowanceused;
        }
        if (other.uniquePages != null) {
            uniquePages = other.uniquePages;
        }
        if (other.uniqueForms != null) {
            uniqueForms = other.uniqueForms;
        }
        if (other.uniqueResources != null) {
            uniqueResources = other.uniqueResources;
        }
        if (other.avgCompressed != null) {
            avgCompressed = other.avgCompressed;
        }
        if (other.avgUncompressed != null) {
            avgUncompressed = other.avgUncompressed;
        }
        if (other.exitCallPerc != null) {
            exitCallPerc = other.exitCallPerc;
        }
        if (other.isPlayable != null) {
            isPlayable = other.isPlayable;
        }
        if (other.incompleteHtml != null) {
            incompleteHtml = other.incompleteHtml;
        }
        if (other.incompletePatch != null) {
            incompletePatch = other.incompletePatch;
        }
        if (other.incompleteBase64Element != null) {
            incompleteBase64Element = other.incompleteBase64Element;
        }
        if (other.incompleteSize != null) {
            incompleteSize = other.incompleteSize;
        }
        if (other.unsupportedBrowser != null) {
            unsupportedBrowser = other.unsupportedBrowser;
        }
        if (other.missingJourney != null) {
            missingJourney = other.missingJourney;
        }
        if (other.maxJourneySize != null) {
            maxJourneySize = other.maxJourneySize;
        }
        if (other.discarded_page != null) {
            discarded_page = other.discarded_page;
        }
        if (other.discarded_perf != null) {
            discarded_perf = other.discarded_perf;
        }
        if (other.discarded_click != null) {
            discarded_click = other.discarded_click;
        }
        if (other.discarded_scroll != null) {
            discarded_scroll = other.discarded_scroll;
        }
        if (other.discarded_resperf != null) {
            discarded_resperf = other.discarded_resperf;
        }
        if (other.discarded_goal != null) {
            discarded_goal = other.discarded_goal;
        }
        if (other.discarded_leadinfo != null) {
            discarded_leadinfo = other.discarded_leadinfo;
        }
        if (other.discarded_leadscore != null) {
            discarded_leadscore = other.discarded_leadscore;
        }
        if (other.discarded_integration != null) {
            discarded_integration = other.discarded_integration;
        }
        if (other.discarded_error != null) {
            discarded_error = other.discarded_error;
        }
        if (other.discarded_httperror != null) {
            discarded_httperror = other.discarded_httperror;
        }
        if (other.discarded_html != null) {
            discarded_html = other.discarded_html;
        }
        if (other.discarded_patch != null) {
            discarded_patch = other.discarded_patch;
        }
        if (other.avgProcessingDelta != null) {
            avgProcessingDelta = other.avgProcessingDelta;
        }
        if (other.avgProcessingTime != null) {
            avgProcessingTime = other.avgProcessingTime;
        }
        if (other.avgDataVersion != null) {
            avgDataVersion = other.avgDataVersion;
        }
        if (other.scriptVersion != null) {
            scriptVersion = other.scriptVersion;
        }
        if (other.missingPv != null) {
            missingPv = other.missingPv;
        }
        if (other.missingData != null) {
            missingData = other.missingData;
        }
        // With a primitive, 0 stands for "absent". If this row has 12.5 and other has 0, the row
        // keeps 12.5; if other has 3, the row becomes 3. A real zero in other is therefore never
        // copied.
        if (other.collectionPeriod != 0d) {
            collectionPeriod = other.collectionPeriod;
        }
    }
}
