/*
 * Entity that MonetateSegmentDAO.saveSegment builds from a name and hands to findOrCreate, which
 * returns the found or created segment whose getId supplies the result.
 */
package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A Monetate segment, stored once per name.
 */
@Table(name = "da_monetate_segment")
public class MonetateSegment {

    @Id
    private Long id;
    private String name;

    public MonetateSegment() {
    }

    public MonetateSegment(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }
}
