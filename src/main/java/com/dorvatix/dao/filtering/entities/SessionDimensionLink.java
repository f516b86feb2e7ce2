package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The value of a custom dimension slot for one session; one row per sessionid and slot.
 */
@Table(name = "da_session_dimension_link")
public class SessionDimensionLink {

    @Id
    private Long id;
    private long sessionid;
    private int slot;
    private int websiteid;
    private String value;
}
