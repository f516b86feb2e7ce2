package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MonetateSegment;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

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
        MonetateSegment found = find(segmentName, c);
        if (found != null) {
            return found.getId();
        }
        MonetateSegment created = new MonetateSegment(segmentName);
        try {
            saveOrUpdateEntity(created, null, c);
        } catch (DaoException e) {
            if (e.getFullMessage().contains("Duplicate entry")) {
                // Another thread stored the same segment meanwhile.
                return find(segmentName, c).getId();
            }
            throw e;
        }
        return created.getId();
    }

    private MonetateSegment find(String name, DBInfo c) throws DaoException {
        SearchCriteria criteria = new SearchCriteria();
        criteria.addFilter("name", name, SearchCriteria.FilterCriterion.FilterType.EQUALS);
        List<MonetateSegment> result = filterBy(criteria, c);
        return result.isEmpty() ? null : result.get(0);
    }
}
