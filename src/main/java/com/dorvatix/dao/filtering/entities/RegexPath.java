package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A page path rewrite of one website: a regex pattern and its replacement, tried in id order.
 */
@Table(name = "da_regex_path")
public class RegexPath {

    @Id
    private Integer id;
    private int websiteid;
    private String pattern;
    private String replacement;

    public String getPattern() {
        return pattern;
    }

    public String getReplacement() {
        return replacement;
    }
}
