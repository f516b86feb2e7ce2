package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Taxonomy;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_taxonomy, one row per taxonomy name.
 */
public class TaxonomyDAO extends GenericFilterDAO<Taxonomy> {

    public TaxonomyDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Taxonomy> getGenericClass() {
        return Taxonomy.class;
    }

    /**
     * The taxonomy with this name, created when it is new.
     */
    public Taxonomy getByName(String name, DBInfo c) throws DaoException {
        Taxonomy taxonomy = new Taxonomy();
        taxonomy.setName(name);
        return findOrCreate(taxonomy, "SELECT * FROM #propertydb#.da_taxonomy WHERE name = ?", c, name);
    }
}
