package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MaxymiserExperience;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;

/**
 * DAO for da_maxymiser_experience: Maxymiser experiences, found or created by their external id.
 */
public class MaxymiserExperienceDAO extends GenericFilterDAO<MaxymiserExperience> {

    public MaxymiserExperienceDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MaxymiserExperience> getGenericClass() {
        return MaxymiserExperience.class;
    }

    /**
     * The internal id of the experience named by one piece of the data, created when it is new.
     * The piece may keep stray quotes or braces of the data: {"374192&366390"} gives the pieces
     * "374192 and 366390". A piece that is not a positive number gives 0.
     */
    public long getExperienceId(String experience, DBInfo c) throws DaoException {
        String cleaned = experience.replaceAll("[\"{}]", "").trim();
        long externalId = ProcessorUtils.isInteger(cleaned) ? ProcessorUtils.parseLong(cleaned) : 0L;
        if (externalId <= 0) {
            return 0L;
        }
        MaxymiserExperience found = find(externalId, c);
        if (found != null) {
            return found.getId();
        }
        MaxymiserExperience created = new MaxymiserExperience(externalId);
        try {
            saveOrUpdateEntity(created, null, c);
        } catch (DaoException e) {
            if (e.getFullMessage().contains("Duplicate entry")) {
                // Another thread stored the same experience meanwhile.
                return find(externalId, c).getId();
            }
            throw e;
        }
        return created.getId();
    }

    private MaxymiserExperience find(long externalId, DBInfo c) throws DaoException {
        SearchCriteria criteria = new SearchCriteria();
        criteria.addFilter("experienceid", externalId, SearchCriteria.FilterCriterion.FilterType.EQUALS);
        List<MaxymiserExperience> result = filterBy(criteria, c);
        return result.isEmpty() ? null : result.get(0);
    }
}
