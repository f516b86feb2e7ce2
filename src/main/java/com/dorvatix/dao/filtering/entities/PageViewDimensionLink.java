package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The value of a custom dimension slot for one page view; one row per pageviewid and slot.
 */
@Table(name = "da_pageview_dimension_link")
public class PageViewDimensionLink {

    @Id
    private Long id;
    private long pageviewid;
    private int slot;
    private int websiteid;
    private String value;
}
