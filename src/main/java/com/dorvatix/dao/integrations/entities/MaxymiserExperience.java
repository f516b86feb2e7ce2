package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A Maxymiser experience: the internal id for the experience's external id.
 */
@Table(name = "da_maxymiser_experience")
public class MaxymiserExperience {

    @Id
    private Long id;
    private long experienceid;

    public MaxymiserExperience() {
    }

    public MaxymiserExperience(long experienceid) {
        this.experienceid = experienceid;
    }

    public Long getId() {
        return id;
    }
}
