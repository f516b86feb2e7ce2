package com.dorvatix.dao.integrations;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.dao.integrations.entities.AdobeTargetVariation;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_adobetarget_variation: Adobe Target variations, found or created by their external id.
 */
public class AdobeTargetVariationDAO extends GenericFilterDAO<AdobeTargetVariation> {

    public AdobeTargetVariationDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<AdobeTargetVariation> getGenericClass() {
        return AdobeTargetVariation.class;
    }

    /**
     * The internal id of the variation with this external id, stored with its name when it is
     * new.
     */
    public long getVariationId(String variation, String name, DBInfo c) throws DaoException {
        return findOrCreate(new AdobeTargetVariation(variation, name),
                "SELECT * FROM #propertydb#.da_adobetarget_variation WHERE variation = ?", c, variation).getId();
    }
}
