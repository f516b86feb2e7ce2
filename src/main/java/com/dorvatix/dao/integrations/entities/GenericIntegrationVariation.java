package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A variation of the generic integration, stored once per external id (the
 * "id" of the integration data) with its name.
 */
@Table(name = "da_genericintegration_variation")
public class GenericIntegrationVariation {

    @Id
    private Long id;
    private String variation;
    private String name;

    public GenericIntegrationVariation() {
    }

    public GenericIntegrationVariation(String variation, String name) {
        this.variation = variation;
        this.name = name;
    }

    public Long getId() {
        return id;
    }
}
