package com.dorvatix.dao.rules.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An accomplished goal: a goal type reached in a session, on a page view (0 when a scoring rule
 * accomplished it), with its value and currency.
 */
@Table(name = "da_goal")
public class Goal {

    @Id
    private Long id;
    private long sessionid;
    private String browserlead;
    private int leadid;
    private long pageviewid;
    private int goaltypeid;
    private float value;
    private String currency;
    private int timestamp;

    public Goal() {
    }

    public Goal(long sessionid, String browserlead, int leadid, long pageviewid, int goaltypeid, float value,
            String currency, int timestamp) {
        this.sessionid = sessionid;
        this.browserlead = browserlead;
        this.leadid = leadid;
        this.pageviewid = pageviewid;
        this.goaltypeid = goaltypeid;
        this.value = value;
        this.currency = currency;
        this.timestamp = timestamp;
    }
}
