package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.PageViewRetry;
import com.dorvatix.exceptions.DaoException;

/**
 * DAO for da_pageview_retry, the retried and failed data requests of page views.
 */
public class PageViewRetryDAO extends GenericFilterDAO<PageViewRetry> {

    public PageViewRetryDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageViewRetry> getGenericClass() {
        return PageViewRetry.class;
    }

    /**
     * Adds one record for the request.
     */
    public void save(long pageViewId, int dataCounter, String reason, String type, int size, boolean crossPage, boolean storFailed, DBInfo c) throws DaoException {
        saveOrUpdateEntity(new PageViewRetry(pageViewId, dataCounter, reason, type, size, crossPage, storFailed), null, c);
    }
}
