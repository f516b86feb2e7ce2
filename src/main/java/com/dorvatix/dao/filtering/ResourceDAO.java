package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Resource;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_resource, the resources (URL and type) each website's pages load.
 */
public class ResourceDAO extends GenericFilterDAO<Resource> {

    private static final String FIND = "SELECT id FROM #propertydb#.da_resource WHERE websiteid = ? AND url = ? AND type = ?";

    public ResourceDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Resource> getGenericClass() {
        return Resource.class;
    }

    /**
     * The id of the website's resource, registered when new.
     */
    public Long getResourceId(int websiteId, String url, String type, DBInfo c) throws DaoException {
        Resource resource = findOrCreate(new Resource(websiteId, url, type), FIND, c, websiteId, url, type);
        return resource == null ? 0L : resource.getId();
    }
}
