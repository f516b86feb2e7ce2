package com.dorvatix.dao.rules.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * Records that a rule has been applied to a lead, so it is applied at most once per lead.
 */
@Table(name = "da_leadscore_mark")
public class LeadScoreMark {

    @EmbeddedId
    private LeadScoreMarkPK daLeadscoreMarkPK;

    public void setDaLeadscoreMarkPK(LeadScoreMarkPK daLeadscoreMarkPK) {
        this.daLeadscoreMarkPK = daLeadscoreMarkPK;
    }
}
