/*
 * Stores the hover entries of page views in da_hover_view, one row per entry reported.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.HoverView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_hover_view, one row per hover entry reported.
 */
public class HoverViewDAO extends GenericFilterDAO<HoverView> {

    public HoverViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<HoverView> getGenericClass() {
        return HoverView.class;
    }

    public void saveHoverView(long pageViewId, int pageId, String keyPart0, String keyPart1, int hoverTime, int startTime, Long elementId, DBInfo c) throws DaoException {
        // As in the other view DAOs, a null id makes saveOrUpdateEntity insert, so repeated
        // reports of the same hover each add a row.
        saveOrUpdateEntity(new HoverView(pageViewId, pageId, keyPart0, keyPart1, hoverTime, startTime, elementId), null, c);
    }
}
