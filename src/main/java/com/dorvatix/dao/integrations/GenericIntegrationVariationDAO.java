package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.GenericIntegrationVariation;
import com.dorvatix.db.SearchCriteria;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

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
        GenericIntegrationVariation found = find(variation, c);
        if (found != null) {
            return found.getId();
        }
        GenericIntegrationVariation created = new GenericIntegrationVariation(variation, name);
        try {
            saveOrUpdateEntity(created, null, c);
        } catch (DaoException e) {
            if (e.getFullMessage().contains("Duplicate entry")) {
                // Another thread stored the same variation meanwhile.
                return find(variation, c).getId();
            }
            throw e;
        }
        return created.getId();
    }

    private GenericIntegrationVariation find(String variation, DBInfo c) throws DaoException {
        SearchCriteria criteria = new SearchCriteria();
        criteria.addFilter("variation", variation, SearchCriteria.FilterCriterion.FilterType.EQUALS);
        List<GenericIntegrationVariation> result = filterBy(criteria, c);
        return result.isEmpty() ? null : result.get(0);
    }
}
