package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.MonetateVariation;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_monetate_variation: Monetate variations kept under their action id.
 */
public class MonetateVariationDAO extends GenericFilterDAO<MonetateVariation> {

    public MonetateVariationDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<MonetateVariation> getGenericClass() {
        return MonetateVariation.class;
    }

    /**
     * Stores the variation object (JSON text) under its action id; the same variation arrives on
     * many hits, so a stored one is replaced by the latest object.
     */
    public void saveVariation(long variationId, String variationJson, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_monetate_variation (id, data) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE data = VALUES(data)", c, variationId, variationJson);
    }
}
