package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A page title seen on page views, stored once per account; hash is the MD5 of the title and
 * makes it unique.
 */
@Table(name = "da_page_title")
public class PageTitle {

    @Id
    private Integer id;
    private String title;
    private String hash;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
