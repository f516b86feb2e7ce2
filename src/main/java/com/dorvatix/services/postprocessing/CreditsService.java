package com.dorvatix.services.postprocessing;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.PageviewMetadataDAO;
import com.dorvatix.exceptions.DaoException;

/**
 * Charges page-view credits for the data received: one credit per pageviewSizeLimit bytes of a
 * page view, plus one when the page is created (see PageviewMetadataDAO.addPageViewData).
 */
public class CreditsService extends BeanWithAutowire {

    @Autowired
    PageviewMetadataDAO pageviewMetadataDAO;

    public CreditsService(Integer threadId) {
        super(threadId);
    }

    /**
     * Adds the size of received data to a page view and charges the credits it now reaches.
     *
     * @param sessionId the session of the page view (credits are kept per page view)
     * @param pageViewId the page view
     * @param pageviewSizeLimit bytes per credit; null or not positive means no limit, and then
     *            Integer.MAX_VALUE is used so that size / limit is 0 for any real size and only a
     *            page creation is charged
     * @param decodedPostDataSize the bytes received
     * @param pageCreated whether this data created the page, which costs one credit
     * @param c the account database
     * @return the credits added
     */
    public int addCreditsToPageView(Long sessionId, long pageViewId, Integer pageviewSizeLimit, long decodedPostDataSize, boolean pageCreated, DBInfo c) throws DaoException {
        int limit = (pageviewSizeLimit == null || pageviewSizeLimit <= 0) ? Integer.MAX_VALUE : pageviewSizeLimit;
        return pageviewMetadataDAO.addPageViewData(pageViewId, decodedPostDataSize, limit, pageCreated, c);
    }
}
