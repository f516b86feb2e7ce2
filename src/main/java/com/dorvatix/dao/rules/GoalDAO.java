package com.dorvatix.dao.rules;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.rules.entities.Goal;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_goal, the goals accomplished in sessions.
 */
public class GoalDAO extends GenericFilterDAO<Goal> {

    public GoalDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Goal> getGenericClass() {
        return Goal.class;
    }

    /**
     * Records an accomplished goal. pageViewId is the page view's id as text ("0" when a scoring
     * rule accomplished the goal).
     */
    public void saveGoal(long sessionId, String browserLead, int leadId, String pageViewId, int goalTypeId, float value,
            String currency, int timestamp, DBInfo c) throws DaoException {
        Goal goal = new Goal(sessionId, browserLead, leadId, ProcessorUtils.parseLong(pageViewId), goalTypeId, value,
                currency, timestamp);
        saveOrUpdateEntity(goal, null, c);
    }
}
