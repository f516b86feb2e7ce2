package com.dorvatix.dao.integrations.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A Monetate variation, stored under its action id with the whole variation object as JSON text.
 */
@Table(name = "da_monetate_variation")
public class MonetateVariation {

    @Id
    private Long id;
    private String data;
}
