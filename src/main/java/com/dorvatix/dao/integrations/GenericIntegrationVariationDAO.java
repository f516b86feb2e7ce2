package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.GenericIntegrationVariation;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_genericintegration_variation: generic integration variations, found or created by
 * their external id.
 */
public class GenericIntegrationVariationDAO extends GenericFilterDAO<GenericIntegrationVariation> {

    public GenericIntegrationVariationDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<GenericIntegrationVariation> getGenericClass() {
        return GenericIntegrationVariation.class;
    }

    /**
     * The internal id of the variation with this external id, stored with its name when it is
     * new.
     */
    public long getVariationId(String variation, String name, DBInfo c) throws DaoException {
        return findOrCreate(new GenericIntegrationVariation(variation, name),
                "SELECT * FROM #propertydb#.da_genericintegration_variation WHERE variation = ?", c, variation).getId();
    }
}
