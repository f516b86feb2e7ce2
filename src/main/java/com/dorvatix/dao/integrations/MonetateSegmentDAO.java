package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MonetateSegment;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_monetate_segment: Monetate segments, found or created by name.
 */
public class MonetateSegmentDAO extends GenericFilterDAO<MonetateSegment> {

    public MonetateSegmentDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MonetateSegment> getGenericClass() {
        return MonetateSegment.class;
    }

    /**
     * The id of the segment with this name, created when it is new.
     */
    public long saveSegment(String segmentName, DBInfo c) throws DaoException {
        return findOrCreate(new MonetateSegment(segmentName),
                "SELECT * FROM #propertydb#.da_monetate_segment WHERE name = ?", c, segmentName).getId();
    }
}
