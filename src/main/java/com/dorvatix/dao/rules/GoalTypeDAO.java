package com.dorvatix.dao.rules;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.rules.entities.GoalType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_goal_type, the goal types of the account's websites.
 */
public class GoalTypeDAO extends GenericFilterDAO<GoalType> {

    public GoalTypeDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<GoalType> getGenericClass() {
        return GoalType.class;
    }

    /**
     * The website's active goal type whose id or, failing that, whose name is goalIdOrName; null
     * when none matches.
     */
    public GoalType checkGoalType(int websiteId, String goalIdOrName, DBInfo c) throws DaoException {
        if (ProcessorUtils.isInteger(goalIdOrName)) {
            GoalType goalType = getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_goal_type WHERE websiteid = ? AND status = ? AND id = ?",
                    c, websiteId, GoalType.STATUS_ACTIVE, ProcessorUtils.parseLong(goalIdOrName));
            if (goalType != null) {
                return goalType;
            }
        }
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_goal_type WHERE websiteid = ? AND status = ? AND name = ? ORDER BY id",
                c, websiteId, GoalType.STATUS_ACTIVE, goalIdOrName);
    }

    /**
     * The database's current unix time in seconds.
     */
    public int getUnixTimestap(DBInfo c) throws DaoException {
        return (int) getLongResult("SELECT UNIX_TIMESTAMP()", c);
    }
}
