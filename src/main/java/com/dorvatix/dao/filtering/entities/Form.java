package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A form of a website, identified by the hash of its elements (or of its data-di-form-id
 * selector), with its normalized selector and title. Forms marked ignored (1) are not tracked.
 */
@Table(name = "da_form")
public class Form {

    @Id
    private Long id;
    private int websiteid;
    private String hash;
    private String selector;
    private String title;
    private int ignored;

    public Form() {
    }

    public Form(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public int getIgnored() {
        return ignored;
    }

    public void setIgnored(int ignored) {
        this.ignored = ignored;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
