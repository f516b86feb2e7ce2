package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MaxymiserExperience;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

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
        return findOrCreate(new MaxymiserExperience(externalId),
                "SELECT * FROM #propertydb#.da_maxymiser_experience WHERE experienceid = ?", c, externalId).getId();
    }
}
