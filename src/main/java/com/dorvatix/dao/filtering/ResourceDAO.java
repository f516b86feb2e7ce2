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
        long id = getLongResult(FIND, c, websiteId, url, type);
        if (id == 0) {
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_resource (websiteid, url, type) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE url = url",
                    c, websiteId, url, type);
            id = getLongResult(FIND, c, websiteId, url, type);
        }
        return id;
    }
}
