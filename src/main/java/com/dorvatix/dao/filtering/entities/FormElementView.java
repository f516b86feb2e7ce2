/*
 * Holds per-element form metrics as plain mutable fields. Accessors exist for the six measures
 * (timeSpent, errors, delay, interactions, changed, completed), which can be read and overwritten
 * one by one. websiteid, formviewid, formelementid and time have no accessors here. Every counter
 * starts at 0 until set.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The interaction with one form element during one form view: time spent, errors, delay before
 * the first interaction, number of interactions, and whether it was changed or completed (0/1).
 */
@Table(name = "da_formelement_view")
public class FormElementView {

    @Id
    private Long id;
    private int websiteid;
    /**
     * Boxed, so it may be null, unlike formelementid, which defaults to 0.
     */
    private Long formviewid;
    private long formelementid;
    private int time;
    private int timeSpent;
    private int errors;
    private int delay;
    private int interactions;
    private int changed;
    private int completed;

    public FormElementView() {
    }

    /**
     * Sets only the id. Every counter starts at 0 and formviewid stays null.
     */
    public FormElementView(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getInteractions() {
        return interactions;
    }

    public void setInteractions(int interactions) {
        this.interactions = interactions;
    }

    public int getChanged() {
        return changed;
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }
}
