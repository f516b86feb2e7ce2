package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * A proxied asset URL (proxy host/account/website/date/...) still to be fetched through the
 * local proxy, with the number of fetches tried.
 */
@Table(name = "da_asset_pending")
public class AssetPending {

    @Id
    private Long id;
    private Integer websiteId;
    private Date date;
    private String url;
    private int numTries;
    private int finished;

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getNumTries() {
        return numTries;
    }

    public void setNumTries(int numTries) {
        this.numTries = numTries;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
