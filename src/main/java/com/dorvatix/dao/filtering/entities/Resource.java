package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A resource a website's pages load, by URL and type, as reported in resource timings.
 */
@Table(name = "da_resource")
public class Resource {

    @Id
    private Long id;
    private int websiteid;
    private String url;
    private String type;

    public Resource() {
    }

    public Resource(int websiteid, String url, String type) {
        this.websiteid = websiteid;
        this.url = url;
        this.type = type;
    }

    public Long getId() {
        return id;
    }
}
