package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A UTM value of one website: type is campaign, medium or source; hash is the MD5 of the value
 * and makes (website, type, value) unique.
 */
@Table(name = "da_utm")
public class Utm {

    @Id
    private Integer id;
    private int websiteid;
    private String type;
    private String value;
    private String hash;

    public Integer getId() {
        return id;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
