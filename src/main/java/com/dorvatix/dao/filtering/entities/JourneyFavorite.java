package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A session marked as favourite, with the server time (epoch seconds) it was marked at.
 */
@Table(name = "da_journey_favorites")
public class JourneyFavorite {

    @Id
    private Long id;
    private int websiteid;
    private long sessionid;
    private int time;
}
