package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageViewDimensionLink;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_pageview_dimension_link, the values of custom dimensions with scope "pageview".
 */
public class PageViewDimensionLinkDAO extends GenericFilterDAO<PageViewDimensionLink> {

    public PageViewDimensionLinkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageViewDimensionLink> getGenericClass() {
        return PageViewDimensionLink.class;
    }

    /**
     * Sets the slot's value; a later value for the same slot replaces the earlier one.
     */
    public void save(long pageViewId, int slot, int websiteId, String value, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_pageview_dimension_link (pageviewid, slot, websiteid, value) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE websiteid = VALUES(websiteid), value = VALUES(value)", c, pageViewId, slot, websiteId, value);
    }
}
