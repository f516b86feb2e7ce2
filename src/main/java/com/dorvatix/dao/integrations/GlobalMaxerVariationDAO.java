package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.GlobalMaxerVariation;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_globalmaxer_variation: GlobalMaxer variations kept under their external id.
 */
public class GlobalMaxerVariationDAO extends GenericFilterDAO<GlobalMaxerVariation> {

    public GlobalMaxerVariationDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<GlobalMaxerVariation> getGenericClass() {
        return GlobalMaxerVariation.class;
    }

    /**
     * Stores the variation under its external id, or renames the one already stored.
     */
    public void save(int variationId, String name, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_globalmaxer_variation (id, name) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE name = VALUES(name)", c, variationId, name);
    }
}
