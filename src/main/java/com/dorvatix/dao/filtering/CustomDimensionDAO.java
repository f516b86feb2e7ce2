package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.CustomDimension;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_custom_dimension, the custom dimensions configured per website.
 */
public class CustomDimensionDAO extends GenericFilterDAO<CustomDimension> {

    public CustomDimensionDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<CustomDimension> getGenericClass() {
        return CustomDimension.class;
    }

    /**
     * The website's dimension with this name, or null when none is configured.
     */
    public CustomDimension getCustomDimension(int websiteId, String name, DBInfo c) throws DaoException {
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_custom_dimension WHERE websiteid = ? AND name = ?", c, websiteId, name);
    }
}
