package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A custom dimension configured for a website: its scope (session, visitor or pageview), its value
 * type (string, number, choice or boolean), the slot its values are stored in and, for choices,
 * the comma-separated allowed values ("" otherwise, never null).
 */
@Table(name = "da_custom_dimension")
public class CustomDimension {

    @Id
    private Integer id;
    private int websiteId;
    private String name;
    private String scope;
    private String type;
    private int slot;
    private String choiceList = "";

    public CustomDimension() {
    }

    public CustomDimension(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public String getChoiceList() {
        return choiceList;
    }

    public void setChoiceList(String choiceList) {
        this.choiceList = choiceList;
    }
}
