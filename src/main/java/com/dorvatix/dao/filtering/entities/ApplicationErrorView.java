/*
 * Holds one row tying an application error to the page view and session it occurred in. It has no
 * setters, so fields are filled only through the four-argument constructor.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One occurrence of an application error in a page view.
 */
@Table(name = "da_application_error_view")
public class ApplicationErrorView {

    @Id
    private Long id;
    private int applicationerrorid;
    private long pageviewid;
    private long sessionid;
    private int time;

    public ApplicationErrorView() {
    }

    /**
     * id is not set here and stays null.
     */
    public ApplicationErrorView(int applicationerrorid, long pageviewid, long sessionid, int time) {
        this.applicationerrorid = applicationerrorid;
        this.pageviewid = pageviewid;
        this.sessionid = sessionid;
        this.time = time;
    }
}
