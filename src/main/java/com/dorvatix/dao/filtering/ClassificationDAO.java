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
        Classification classification = new Classification();
        classification.setWebsiteid(websiteId);
        classification.setTaxonomy(taxonomy.getId());
        classification.setName(name);
        classification = findOrCreate(classification, FIND, c, websiteId, taxonomy.getId(), name);
        return classification == null ? 0 : classification.getId();
    }
}
