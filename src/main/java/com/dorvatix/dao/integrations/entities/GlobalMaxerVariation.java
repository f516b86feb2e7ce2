package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A GlobalMaxer variation, stored under its external id (the "i" of the integration data) with
 * its name ("n").
 */
@Table(name = "da_globalmaxer_variation")
public class GlobalMaxerVariation {

    @Id
    private Integer id;
    private String name;
}
