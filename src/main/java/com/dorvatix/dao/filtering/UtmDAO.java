package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Utm;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_utm, the UTM values (campaign, medium, source) of each website.
 */
public class UtmDAO extends GenericFilterDAO<Utm> {

    private static final String FIND = "SELECT id FROM #propertydb#.da_utm WHERE websiteid = ? AND type = ? AND hash = ?";

    public UtmDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Utm> getGenericClass() {
        return Utm.class;
    }

    /**
     * The id of the value for this type, created when it is new; 0 for a blank value.
     */
    public int getUtmId(int websiteId, String type, String value, DBInfo c) throws DaoException {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        String hash = ProcessorUtils.getMD5(value);
        Utm utm = new Utm();
        utm.setWebsiteid(websiteId);
        utm.setType(type);
        utm.setValue(value);
        utm.setHash(hash);
        utm = findOrCreate(utm, FIND, c, websiteId, type, hash);
        return utm == null ? 0 : utm.getId();
    }
}
