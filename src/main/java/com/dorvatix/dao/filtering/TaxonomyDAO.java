package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Taxonomy;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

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
        Taxonomy taxonomy = findByName(name, c);
        if (taxonomy == null) {
            taxonomy = new Taxonomy();
            taxonomy.setName(name);
            try {
                saveOrUpdateEntity(taxonomy, null, c);
            } catch (DaoException e) {
                // Another thread created the same taxonomy first.
                if (!e.getFullMessage().contains("Duplicate entry")) {
                    throw e;
                }
                taxonomy = findByName(name, c);
            }
        }
        return taxonomy;
    }

    private Taxonomy findByName(String name, DBInfo c) throws DaoException {
        List<Taxonomy> rows = getSQLQueryResult("SELECT * FROM #propertydb#.da_taxonomy WHERE name = ?", c, name);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
