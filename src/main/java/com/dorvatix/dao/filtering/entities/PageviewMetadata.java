package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.TreeSet;

/**
 * Tracking metadata of a page view, sharing its id: the tab and page counters the script sent,
 * whether the exit call arrived, whether data chunks went missing, the credits charged, the bytes
 * received and the data counters (dc) received, as an ascending comma list such as "1,2,4".
 */
@Table(name = "da_pageview_metadata")
public class PageviewMetadata {

    @Id
    private Long id;
    private Integer tabCounter;
    private Integer pageCounter;
    private int exitReceived;
    private int missingData;
    private Integer credits;
    private long pagesize;
    private String dataCounters;

    public PageviewMetadata() {
    }

    public PageviewMetadata(long pageViewId) {
        this.id = pageViewId;
    }

    /**
     * Records a data counter. Returns true when it was already recorded; otherwise it is added to
     * dataCounters, which stays in ascending order, and false is returned.
     */
    public boolean hasDataCounter(int dataCounter) {
        TreeSet<Integer> counters = new TreeSet<Integer>();
        if (dataCounters != null && !dataCounters.trim().isEmpty()) {
            for (String counter : dataCounters.split(",")) {
                counters.add(Integer.valueOf(counter.trim()));
            }
        }
        if (!counters.add(dataCounter)) {
            return true;
        }
        StringBuilder sb = new StringBuilder();
        for (Integer counter : counters) {
            sb.append(sb.length() == 0 ? "" : ",").append(counter);
        }
        dataCounters = sb.toString();
        return false;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTabCounter() {
        return tabCounter;
    }

    public void setTabCounter(Integer tabCounter) {
        this.tabCounter = tabCounter;
    }

    public Integer getPageCounter() {
        return pageCounter;
    }

    public void setPageCounter(Integer pageCounter) {
        this.pageCounter = pageCounter;
    }

    public void setExitReceived(int exitReceived) {
        this.exitReceived = exitReceived;
    }

    public void setMissingData(int missingData) {
        this.missingData = missingData;
    }

    public Integer getCredits() {
        return credits;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public long getPagesize() {
        return pagesize;
    }

    public void setPagesize(long pagesize) {
        this.pagesize = pagesize;
    }

    public String getDataCounters() {
        return dataCounters;
    }
}
