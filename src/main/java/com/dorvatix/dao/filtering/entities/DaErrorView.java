/*
 * Links a distinct script error (errorid) to one page view with the time it was seen. It is filled
 * through setters, since only the default constructor exists.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One occurrence of a script error in a page view.
 */
@Table(name = "da_error_view")
public class DaErrorView {

    @Id
    private Long id;
    private Integer errorid;
    private long pageviewid;
    private int errortime;

    public void setErrorid(Integer errorid) {
        this.errorid = errorid;
    }

    public void setPageviewid(long pageviewid) {
        this.pageviewid = pageviewid;
    }

    public void setErrortime(int errortime) {
        this.errortime = errortime;
    }
}
