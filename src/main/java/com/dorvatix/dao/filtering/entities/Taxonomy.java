package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A named group of classifications, such as "ISP", "Company", "Taxonomy" or a page taxonomy
 * prefix sent in ptax ("Colour>Red").
 */
@Table(name = "da_taxonomy")
public class Taxonomy {

    @Id
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
