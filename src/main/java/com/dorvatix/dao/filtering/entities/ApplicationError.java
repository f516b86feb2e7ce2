package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A distinct application error text reported by the tracker; its views are in
 * da_application_error_view.
 */
@Table(name = "da_application_error")
public class ApplicationError {

    @Id
    private Integer id;
    private String error;

    public ApplicationError() {
    }

    public ApplicationError(String error) {
        this.error = error;
    }

    public Integer getId() {
        return id;
    }
}
