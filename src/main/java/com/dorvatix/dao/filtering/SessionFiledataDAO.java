/*
 * Updates rows of da_session_filedata through the inherited executeUpdate, each statement keyed by
 * the session id. The schema placeholder #propertydb# is left in the SQL text as it is passed to
 * executeUpdate.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.SessionFiledata;
import com.dorvatix.enums.PostProcessFlag;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_session_filedata, whose rows share their id with the session.
 */
public class SessionFiledataDAO extends GenericFilterDAO<SessionFiledata> {

    /**
     * threadId is handed straight to GenericFilterDAO.
     */
    public SessionFiledataDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<SessionFiledata> getGenericClass() {
        return SessionFiledata.class;
    }

    /**
     * Adds to the page-view allowance the session has used.
     */
    public void addPageViewAllowance(long sessionId, int amount, DBInfo c) throws DaoException {
        // The increment happens inside the single UPDATE rather than as a read followed by a
        // write. Parameters bind in order, amount then sessionId, matching the two ? marks.
        executeUpdate("UPDATE #propertydb#.da_session_filedata SET pvallowanceused = pvallowanceused + ? WHERE id = ?", c, amount, sessionId);
    }

    public void changePostProcessFlag(Long sessionId, PostProcessFlag flag, DBInfo c) throws DaoException {
        // Stores the flag's getValue() result, not the enum name. A null flag throws
        // NullPointerException before any update runs.
        executeUpdate("UPDATE #propertydb#.da_session_filedata SET postprocessflag = ? WHERE id = ?", c, flag.getValue(), sessionId);
    }
}
