/*
 * Shared applyFilter for HTML-type filters. Once a session and a page view exist, it runs the
 * subclass's performActions and records journey flags that request parameters ask for on both the
 * session and the page view. It then saves the session and makes sure the session is queued for
 * post-processing on this file server. Any exception, including a FilteringException from
 * performActions, is rewrapped with the filter type in the message.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BinaryFlagsUtil;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.SessionFiledataDAO;
import com.dorvatix.dao.filtering.entities.SessionFiledata;
import com.dorvatix.enums.JourneyFlags;
import com.dorvatix.enums.PostProcessFlag;
import com.dorvatix.services.files.JourneyGeneratorService;
import com.dorvatix.utils.Settings;

import java.util.Calendar;

public abstract class BaseHTMLFilter extends Filter {

    @Autowired
    PageViewDAO pageViewDAO;
    @Autowired
    SessionFiledataDAO sessionFileserverDAO;

    JourneyGeneratorService journeyGeneratorService;

    public BaseHTMLFilter(Integer threadId) {
        super(threadId);
        // Only this constructor builds journeyGeneratorService; the DAO constructor leaves it null
        // and uses thread id -1.
        journeyGeneratorService = new JourneyGeneratorService(threadId);
    }

    public BaseHTMLFilter(PageViewDAO pageViewDAO, SessionFiledataDAO sessionFileserverDAO) {
        super(-1);
        this.pageViewDAO = pageViewDAO;
        this.sessionFileserverDAO = sessionFileserverDAO;
    }

    @Override
    public boolean applyFilter(ProcessorData data, AccountInfo account, int websiteId, DataFile dataFile) throws FilteringException {
        try {
            // A null checkSessionData throws here and surfaces as a FilteringException. The method
            // returns true for any real session, even when no page view id is available and
            // nothing else runs.
            boolean processed = !"0".equals(checkSessionData.getSessionid());
            if (processed) {
                Long intPageViewId = checkPageViewData.getId();
                if (intPageViewId != null && !intPageViewId.equals(0L)) {
                    performActions(data, account, websiteId, intPageViewId, dataFile);
                    if (paramsMap.containsKey("lb")) {
                        // Each flag is added to both the session and the page view, and the page
                        // view is saved right away, so with both lb and tcanvas present it is
                        // saved twice.
                        checkSessionData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.INCOMPLETE_BASE64_ELEMENT.getValue()));
                        checkPageViewData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkPageViewData.getJourneyflags(), JourneyFlags.INCOMPLETE_BASE64_ELEMENT.getValue()));
                        pageViewDAO.saveOrUpdateEntity(checkPageViewData, intPageViewId, c);
                    }
                    if (paramsMap.containsKey("tcanvas")) {
                        checkSessionData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.TAINTED_CANVAS.getValue()));
                        checkPageViewData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkPageViewData.getJourneyflags(), JourneyFlags.TAINTED_CANVAS.getValue()));
                        pageViewDAO.saveOrUpdateEntity(checkPageViewData, intPageViewId, c);
                    }
                    //update session data
                    checkSessionData = sessionDAO.saveOrUpdateEntity(checkSessionData, checkSessionData.getId(), c);
                    SessionFiledata sf = sessionFileserverDAO.getById(checkSessionData.getId(), c);
                    // A FINISHED entry is reset to NOT_STARTED so post-processing runs again;
                    // other flag values are left alone.
                    if (sf != null && sf.getPostprocessflag() == PostProcessFlag.FINISHED.getValue()) {
                        sessionFileserverDAO.changePostProcessFlag(checkSessionData.getId(), PostProcessFlag.NOT_STARTED, c);
                    } else if (sf == null) {
                        // register the session on this file server
                        SessionFiledata sessionFileserver = new SessionFiledata(checkSessionData.getId(), Settings.getFileServer());
                        Calendar cal = Calendar.getInstance();
                        // Seconds since the epoch, truncated: 12345678 ms becomes 12345.
                        int time = (int) (cal.getTimeInMillis() / 1000);
                        sessionFileserver.setCreationtime(time);
                        sessionFileserver.setWebsiteid(checkSessionData.getWebsiteid());
                        sessionFileserverDAO.saveOrUpdateEntity(sessionFileserver, null, c);
                    }
                }
            }
            return processed;
        } catch (Exception ex) {
            throw new FilteringException("Error on " + getType() + " filtering", ex);
        }
    }

    /**
     * Called only after a session and a non-zero page view id are confirmed.
     */
    public abstract void performActions(ProcessorData data, AccountInfo account, int websiteId, Long intPageViewId, DataFile dataFile) throws FilteringException;
}
