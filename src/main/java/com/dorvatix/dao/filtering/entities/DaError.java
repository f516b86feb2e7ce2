package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A distinct script error: its message, the script URL and the line and column it occurred at.
 */
@Table(name = "da_error")
public class DaError {

    @Id
    private Integer id;
    private String error;
    private String errorurl;
    private int linenumber;
    private int columnnumber;

    public DaError() {
    }

    public DaError(String error, String errorurl, int linenumber, int columnnumber) {
        this.error = error;
        this.errorurl = errorurl;
        this.linenumber = linenumber;
        this.columnnumber = columnnumber;
    }

    public Integer getId() {
        return id;
    }
}
