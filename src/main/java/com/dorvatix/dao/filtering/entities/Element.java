package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A page element that clicks and hovers refer to, identified on its page by the key the tracker
 * sends (ceid, or the third part of a hover key).
 */
@Table(name = "da_element")
public class Element {

    @Id
    private Long id;
    private int websiteid;
    private int pageid;
    private String elementkey;

    public Element() {
    }

    public Element(int websiteid, int pageid, String elementkey) {
        this.websiteid = websiteid;
        this.pageid = pageid;
        this.elementkey = elementkey;
    }

    public Long getId() {
        return id;
    }
}
