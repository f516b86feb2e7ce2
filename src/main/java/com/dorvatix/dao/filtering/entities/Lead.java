package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * A visitor of a website, known by the browser lead id (lid) the tracking script keeps: its
 * session count, lead score, user id and company (a classification id, with companyType the
 * taxonomy it came from) and the contact details filled in by lead info. firstvisit is the
 * timestamp (epoch seconds) of the hit that created the lead.
 */
@Table(name = "da_lead")
public class Lead {

    @Id
    private Integer id;
    private int websiteid;
    private String browserLead;
    private String userId;
    private int sessionCount;
    private int score;
    private int leadAssignee;
    private int company;
    private String companyType;
    private String contactEmail;
    private String contactName;
    private String contactNumber;
    private int firstvisit;
    /**
     * True when the lead was found rather than created by LeadDAO.getLead.
     */
    @Transient
    private boolean leadExists;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getWebsiteid() {
        return websiteid;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public String getBrowserLead() {
        return browserLead;
    }

    public void setBrowserLead(String browserLead) {
        this.browserLead = browserLead;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLeadAssignee(int leadAssignee) {
        this.leadAssignee = leadAssignee;
    }

    public int getCompany() {
        return company;
    }

    public void setCompany(int company) {
        this.company = company;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setFirstvisit(int firstvisit) {
        this.firstvisit = firstvisit;
    }

    public void setLeadExists(boolean leadExists) {
        this.leadExists = leadExists;
    }
}
