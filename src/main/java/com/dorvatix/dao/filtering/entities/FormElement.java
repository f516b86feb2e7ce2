package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An element of a form, identified in the form by its selector, with the title, name, data-di-id
 * and type the form meta sent.
 */
@Table(name = "da_formelement")
public class FormElement {

    @Id
    private Long id;
    private int websiteid;
    private Long formid;
    private String selector;
    private String title;
    private String name;
    private String diid;
    private String type;
}
