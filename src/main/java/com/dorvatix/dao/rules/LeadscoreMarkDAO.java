package com.dorvatix.dao.rules;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.rules.entities.LeadScoreMark;
import com.dorvatix.dao.rules.entities.LeadScoreMarkPK;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_leadscore_mark, which records the rules already applied to each lead.
 */
public class LeadscoreMarkDAO extends GenericFilterDAO<LeadScoreMark> {

    public LeadscoreMarkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<LeadScoreMark> getGenericClass() {
        return LeadScoreMark.class;
    }

    /**
     * The mark of this lead and rule, or null when the rule has not been applied to the lead yet.
     */
    public LeadScoreMark get(LeadScoreMarkPK pk, DBInfo c) throws DaoException {
        return getById(pk, c);
    }
}
