package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The value of a custom dimension slot for one visitor (lead); one row per leadid and slot.
 */
@Table(name = "da_lead_dimension_link")
public class LeadDimensionLink {

    @Id
    private Long id;
    private int leadid;
    private int slot;
    private int websiteid;
    private String value;
}
