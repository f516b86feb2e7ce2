package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A form seen in one page view, with the time spent on it, whether it was completed (0/1), its
 * error count and the number of form items (view or meta) that were counted for it.
 */
@Table(name = "da_form_view")
public class FormView {

    @Id
    private Long id;
    private int websiteid;
    private long sessionid;
    private long pageviewid;
    private long pageid;
    private Long formid;
    private int time;
    private int timeSpent;
    private int completed;
    private int errors;
    private int items;

    public FormView() {
    }

    public FormView(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public long getSessionid() {
        return sessionid;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }
}
