package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A distinct error message shown on a form element (the tracker's erStr).
 */
@Table(name = "da_form_error")
public class FormError {

    @Id
    private Integer id;
    private String error;

    public FormError() {
    }

    public FormError(String error) {
        this.error = error;
    }

    public Integer getId() {
        return id;
    }
}
