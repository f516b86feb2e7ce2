/*
 * Key that LeadscoreMarkDAO.get looks up and LeadScoreMark embeds; keys are equal exactly when
 * lead and rule ids both match, and hashCode hashes the same two fields so equal keys hash alike.
 */
package com.dorvatix.dao.rules.entities;

import java.util.Objects;

/**
 * Key of a lead score mark: the lead and the rule applied to it.
 */
public class LeadScoreMarkPK {

    private int leadid;
    private int ruleid;

    public void setLeadid(int leadid) {
        this.leadid = leadid;
    }

    public void setRuleid(int ruleid) {
        this.ruleid = ruleid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof LeadScoreMarkPK)) {
            return false;
        }
        LeadScoreMarkPK other = (LeadScoreMarkPK) o;
        return leadid == other.leadid && ruleid == other.ruleid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(leadid, ruleid);
    }
}
