/*
 * Writes scroll entries to da_scroll_view through the inherited saveOrUpdateEntity, one call per
 * entry.
 */
package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.ScrollView;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_scroll_view, one row per scroll entry reported.
 */
public class ScrollViewDAO extends GenericFilterDAO<ScrollView> {

    public ScrollViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<ScrollView> getGenericClass() {
        return ScrollView.class;
    }

    public void saveScrollView(int websiteId, long pageViewId, long pageId, String keyPart0, String keyPart1, int scrollTime, int startTime, DBInfo c) throws DaoException {
        // The id is passed as null, the case PageViewDAO's override treats as a new row. The
        // arguments reach the constructor in the order received, so keyPart0 and keyPart1 must not
        // be swapped.
        saveOrUpdateEntity(new ScrollView(websiteId, pageViewId, pageId, keyPart0, keyPart1, scrollTime, startTime), null, c);
    }
}
