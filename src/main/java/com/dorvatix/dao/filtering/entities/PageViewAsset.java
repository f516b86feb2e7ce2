/*
 * Holds a page-view-to-file link that can only be read once the three-argument constructor has
 * built it; with no setters, changing a link means building a new object.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * Links a page view to a resource file stored under resource/&lt;date&gt;/&lt;file&gt;.
 */
@Table(name = "da_pageview_asset")
public class PageViewAsset {

    /**
     * Boxed, and neither constructor sets it, so a new link starts with a null id.
     */
    @Id
    private Long id;
    private Long pageViewId;
    private Date date;
    private String file;

    public PageViewAsset() {
    }

    public PageViewAsset(Long pageViewId, Date date, String file) {
        this.pageViewId = pageViewId;
        this.date = date;
        this.file = file;
    }

    public Long getPageViewId() {
        return pageViewId;
    }

    public Date getDate() {
        return date;
    }

    public String getFile() {
        return file;
    }
}
