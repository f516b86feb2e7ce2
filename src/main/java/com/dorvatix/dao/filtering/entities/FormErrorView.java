/*
 * Joins one form error message to the element view, form view, form and session it appeared in. It
 * is built through setters only.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One form error shown on a form element during a form view.
 */
@Table(name = "da_form_error_view")
public class FormErrorView {

    @Id
    private Long id;
    /**
     * The Long ids stay null when unset, while the primitive sessionid defaults to 0.
     */
    private Long formelementviewid;
    private Integer formerrorid;
    private Long formid;
    private Long formviewid;
    private long sessionid;

    public void setFormelementviewid(Long formelementviewid) {
        this.formelementviewid = formelementviewid;
    }

    public void setFormerrorid(Integer formerrorid) {
        this.formerrorid = formerrorid;
    }

    public void setFormid(Long formid) {
        this.formid = formid;
    }

    public void setFormviewid(Long formviewid) {
        this.formviewid = formviewid;
    }

    public void setSessionid(long sessionid) {
        this.sessionid = sessionid;
    }
}
