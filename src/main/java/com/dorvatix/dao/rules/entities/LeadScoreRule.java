package com.dorvatix.dao.rules.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A lead scoring rule of a website: when its factor matches the value, the action (updateScore or
 * accomplishGoal) runs with the action value (a score delta or a goal type id).
 */
@Table(name = "da_leadscore_rule")
public class LeadScoreRule {

    @Id
    private int id;
    private Integer websiteid;
    private String factor;
    private String value;
    private String action;
    private int actionValue;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getActionValue() {
        return actionValue;
    }

    public void setActionValue(int actionValue) {
        this.actionValue = actionValue;
    }

    /**
     * One-line summary for logs, e.g. "id=3, factor=pageCount, value=5, action=updateScore,
     * actionValue=10".
     */
    public String getStringValue() {
        return "id=" + id + ", factor=" + factor + ", value=" + value + ", action=" + action
                + ", actionValue=" + actionValue;
    }
}
