package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A value within a taxonomy for one website, such as an ISP name under "ISP" or "Red" under
 * "Colour".
 */
@Table(name = "da_classification")
public class Classification {

    @Id
    private Integer id;
    private int websiteid;
    private int taxonomy;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public void setTaxonomy(int taxonomy) {
        this.taxonomy = taxonomy;
    }

    public void setName(String name) {
        this.name = name;
    }
}
