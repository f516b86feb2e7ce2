package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A retried or failed data request of a page view: its data counter, the reason (retry code) and
 * request type, the size, whether it was a cross-page chunk and whether storing it failed.
 */
@Table(name = "da_pageview_retry")
public class PageViewRetry {

    @Id
    private Long id;
    private long pageviewid;
    private int datacounter;
    private String reason;
    private String type;
    private int size;
    private boolean crossPage;
    private boolean storFailed;

    public PageViewRetry() {
    }

    public PageViewRetry(long pageviewid, int datacounter, String reason, String type, int size, boolean crossPage, boolean storFailed) {
        this.pageviewid = pageviewid;
        this.datacounter = datacounter;
        this.reason = reason;
        this.type = type;
        this.size = size;
        this.crossPage = crossPage;
        this.storFailed = storFailed;
    }
}
