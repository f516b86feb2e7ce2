package com.dorvatix.dao.stats;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.DiscardedReason;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.exceptions.DaoException;

import java.util.Calendar;

/**
 * DAO for server_stats.discarded_reasons: why requests were discarded, counted per website,
 * request type, reason and hour.
 */
public class DiscardedReasonsDAO extends GenericStatsDAO<DiscardedReason> {

    public DiscardedReasonsDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<DiscardedReason> getGenericClass() {
        return DiscardedReason.class;
    }

    /**
     * Counts one discarded request of this type and reason for the website in the current date
     * and hour. The reason is stored by its ProcessorErrors name.
     */
    public void saveDiscardedReason(Integer websiteId, ProcessorErrors error, String type, DBInfo c) throws DaoException {
        Calendar now = Calendar.getInstance();
        executeUpdate("INSERT INTO server_stats.discarded_reasons (date, hour, websiteid, type, reason, `count`) "
                + "VALUES (?, ?, ?, ?, ?, 1) ON DUPLICATE KEY UPDATE `count` = `count` + 1",
                c, new java.sql.Date(now.getTimeInMillis()), now.get(Calendar.HOUR_OF_DAY), websiteId, type, error.name());
    }
}
