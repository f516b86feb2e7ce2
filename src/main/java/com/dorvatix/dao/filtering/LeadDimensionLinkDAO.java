package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.LeadDimensionLink;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_lead_dimension_link, the values of custom dimensions with scope "visitor".
 */
public class LeadDimensionLinkDAO extends GenericFilterDAO<LeadDimensionLink> {

    public LeadDimensionLinkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<LeadDimensionLink> getGenericClass() {
        return LeadDimensionLink.class;
    }

    /**
     * Sets the slot's value; a later value for the same slot replaces the earlier one.
     */
    public void save(int leadId, int slot, int websiteId, String value, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_lead_dimension_link (leadid, slot, websiteid, value) VALUES (?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE websiteid = VALUES(websiteid), value = VALUES(value)", c, leadId, slot, websiteId, value);
    }
}
