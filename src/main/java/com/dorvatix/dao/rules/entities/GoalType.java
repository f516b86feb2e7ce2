package com.dorvatix.dao.rules.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A goal type of a website. Goal hits name it by id or by name; only active ones are matched.
 */
@Table(name = "da_goal_type")
public class GoalType {

    /** Status of a goal type that goal hits and rules may accomplish. */
    public static final int STATUS_ACTIVE = 0;

    @Id
    private int id;
    private int websiteid;
    private String name;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
