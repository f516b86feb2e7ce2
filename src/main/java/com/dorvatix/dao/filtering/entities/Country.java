package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A country by ISO 3166 code; the empty code stands for an unknown country.
 */
@Table(name = "da_country")
public class Country {

    @Id
    private Integer id;
    private String countryCode;

    public Integer getId() {
        return id;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
