package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Classification;
import com.dorvatix.dao.filtering.entities.Taxonomy;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_classification: the values of each taxonomy per website (ISP and company names,
 * page classifications).
 */
public class ClassificationDAO extends GenericFilterDAO<Classification> {

    private static final String FIND = "SELECT id FROM #propertydb#.da_classification WHERE websiteid = ? AND taxonomy = ? AND name = ?";

    public ClassificationDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Classification> getGenericClass() {
        return Classification.class;
    }

    /**
     * The id of the classification, created when the website has no such name under the taxonomy.
     */
    public int getClassificationId(int websiteId, Taxonomy taxonomy, String name, DBInfo c) throws DaoException {
        int id = (int) getLongResult(FIND, c, websiteId, taxonomy.getId(), name);
        if (id == 0) {
            Classification classification = new Classification();
            classification.setWebsiteid(websiteId);
            classification.setTaxonomy(taxonomy.getId());
            classification.setName(name);
            try {
                id = saveOrUpdateEntity(classification, null, c).getId();
            } catch (DaoException e) {
                // Another thread created the same classification first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                id = (int) getLongResult(FIND, c, websiteId, taxonomy.getId(), name);
            }
        }
        return id;
    }
}
