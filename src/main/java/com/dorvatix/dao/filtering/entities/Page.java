package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A page of a website: host name and path (the path without its leading "/", with the special
 * parameters or regex rewrite applied). pagehash is the MD5 of "hostName/pagePath" and makes the
 * page unique per website. titleId is the latest PageTitle seen (0 for none), defaultrole the page
 * role used when a hit sends none, and ignored = 1 excludes the page from form collection.
 */
@Table(name = "da_page")
public class Page {

    @Id
    private Integer id;
    private int websiteid;
    private String hostName;
    private String pagePath;
    private String pagehash;
    private Integer titleId = 0;
    private int defaultrole;
    private int ignored;

    public Integer getId() {
        return id;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public void setPagehash(String pagehash) {
        this.pagehash = pagehash;
    }

    public Integer getTitleId() {
        return titleId;
    }

    public void setTitleId(Integer titleId) {
        this.titleId = titleId;
    }
}
