package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An Adobe Target variation, stored once per external id (the
 * "id" of the integration data) with its name.
 */
@Table(name = "da_adobetarget_variation")
public class AdobeTargetVariation {

    @Id
    private Long id;
    private String variation;
    private String name;

    public AdobeTargetVariation() {
    }

    public AdobeTargetVariation(String variation, String name) {
        this.variation = variation;
        this.name = name;
    }

    public Long getId() {
        return id;
    }
}
