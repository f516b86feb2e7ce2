/*
 * Entity row for a named channel. Only the name can be set, and the id stays null.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A named traffic channel.
 */
@Table(name = "da_channel")
public class Channel {

    @Id
    private Integer id;
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
