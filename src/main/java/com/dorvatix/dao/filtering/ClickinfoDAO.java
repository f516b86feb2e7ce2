package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ClickInfo;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

/**
 * DAO for da_clickinfo, one row per click.
 */
public class ClickinfoDAO extends GenericFilterDAO<ClickInfo> {

    public ClickinfoDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<ClickInfo> getGenericClass() {
        return ClickInfo.class;
    }

    /**
     * Stores a click; clx, cly and clt are the click bean's texts of JSON integers.
     */
    public void saveClickInfo(long pageViewId, int pageId, String clx, String cly, String clt, long elementId, int timestamp, DBInfo c) throws DaoException {
        ClickInfo click = new ClickInfo(pageViewId, pageId, ProcessorUtils.parseInt(clx), ProcessorUtils.parseInt(cly),
                ProcessorUtils.parseInt(clt), elementId, timestamp);
        saveOrUpdateEntity(click, null, c);
    }
}
