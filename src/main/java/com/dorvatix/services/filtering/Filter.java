/*
 * Binds BaseFilter to CommonProcessData. initFilter copies the request fields, the client
 * connection info, the session and the page view from the shared package into this filter before
 * applyFilter runs. postProcess writes the session and page view back so later filters see the
 * results.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.beans.CommonProcessData;
import com.dorvatix.dao.filtering.PageDAO;
import com.dorvatix.dao.filtering.SessionDAO;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.postprocessing.CreditsService;

public abstract class Filter extends BaseFilter<CommonProcessData> {

    @Autowired
    SessionDAO sessionDAO;
    @Autowired(type = AutowiredType.SERVICE)
    AccountService accountService;
    @Autowired
    PageDAO pageDAO;
    @Autowired(type = AutowiredType.SERVICE)
    MultifilterService multifilterService;
    @Autowired(type = AutowiredType.SERVICE)
    CreditsService creditsService;
    Session checkSessionData;
    PageView checkPageViewData;

    public Filter(Integer threadId) {
        super(threadId);
    }

    @Override
    public void postProcess(CommonProcessData commonData) {
        if (!"0".equals(intSessionId)) {
            // The session is written back only when a session id is known; the page view is always
            // written back, even when null.
            commonData.setSessionData(checkSessionData);
            commonData.setIntSessionId(intSessionId);
        }
        commonData.setPageView(checkPageViewData);

    }

    @Override
    public void initFilter(CommonProcessData commonData) {
        // copy the request data from the common data package
        c = commonData.getClient();
        postMap = commonData.getPostMap();
        // paramsMap must be non-null, since process calls containsKey on it after a successful
        // filter.
        paramsMap = commonData.getParamsMap();
        browserData = commonData.getBrowserData();
        browserLeadId = commonData.getBrowserLeadId();
        browserSessionId = commonData.getBrowserSessionId();
        doNotTrack = commonData.isDoNotTrack();
        stringPageUrl = commonData.getStringPageUrl();
        method = commonData.getMethod();
        hostName = commonData.getHostName();
        pagePathOnly = commonData.getPagePathOnly();
        pageQuery = commonData.getPageQuery();
        checkSessionData = commonData.getSessionData();
        intPageId = commonData.getIntPageId();
        browserViewTimestamp = commonData.getBrowserViewTimestamp();
        // When there is no session or it has no id, intSessionId keeps its earlier value, which is
        // "0" on a fresh filter.
        if (checkSessionData != null && checkSessionData.getId() != null) {
            intSessionId = "" + checkSessionData.getId();
        }
        checkPageViewData = commonData.getPageView();
    }

}
