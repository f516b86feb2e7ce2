package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageViewAsset;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_pageview_asset, the resource files each page view uses.
 */
public class PageviewAssetDAO extends GenericFilterDAO<PageViewAsset> {

    public PageviewAssetDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageViewAsset> getGenericClass() {
        return PageViewAsset.class;
    }

    /**
     * Links the page view to the file; a link already stored is left as it is.
     */
    public void save(PageViewAsset asset, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_pageview_asset (pageviewid, date, file) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE file = file",
                c, asset.getPageViewId(), asset.getDate(), asset.getFile());
    }
}
