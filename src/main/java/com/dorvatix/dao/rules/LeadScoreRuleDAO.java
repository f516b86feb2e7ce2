package com.dorvatix.dao.rules;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.rules.entities.LeadScoreRule;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

/**
 * DAO for da_leadscore_rule, the lead scoring rules of the account's websites.
 */
public class LeadScoreRuleDAO extends GenericFilterDAO<LeadScoreRule> {

    public LeadScoreRuleDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<LeadScoreRule> getGenericClass() {
        return LeadScoreRule.class;
    }

    /**
     * The website's rules for one factor, ordered by id (the order in which they are tried).
     */
    public List<LeadScoreRule> getRules(Integer websiteId, String factor, DBInfo c) throws DaoException {
        return getSQLQueryResult("SELECT * FROM #propertydb#.da_leadscore_rule WHERE websiteid = ? AND factor = ? ORDER BY id",
                c, websiteId, factor);
    }
}
