package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A URL fragment (the part after "#") seen on page views, stored once per account; hash is the
 * MD5 of the fragment and makes it unique.
 */
@Table(name = "da_page_fragment")
public class PageFragment {

    @Id
    private Integer id;
    private String fragment;
    private String hash;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
