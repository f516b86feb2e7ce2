package com.dorvatix.dao.filtering;

import com.dorvatix.beans.BrowserData;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.IPTable;
import com.dorvatix.dao.filtering.entities.Lead;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.enums.JourneyFlags;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.Map;

/**
 * DAO for da_session. A browser session id (sid) names the current session of a website; once
 * post-processing has closed that session (status 2) it is discarded and the next page view of
 * the same sid starts a new session, so several rows may share a sid.
 */
public class SessionDAO extends GenericFilterDAO<Session> {

    public SessionDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<Session> getGenericClass() {
        return Session.class;
    }

    /**
     * The session of the sid that a hit at this timestamp belongs to: the newest one started by
     * then, else the newest one. It is marked discarded (and processed) when it is closed. With
     * no session, a placeholder with id 0 and sessionid "0" is returned. refererWebsiteId (-1 for
     * none) does not narrow the lookup: a sid names a session of this website only.
     */
    public Session getSession(int websiteId, String browserSessionId, int timestamp, Integer refererWebsiteId, DBInfo c) throws DaoException {
        Session session = findSession(websiteId, browserSessionId, timestamp, c);
        if (session == null) {
            session = new Session();
            session.setId(0L);
            session.setSessionid("0");
            session.setWebsiteid(websiteId);
        }
        return session;
    }

    /**
     * Starts a session for the first page view of a sid, or of a sid whose session is discarded;
     * when the sid already has a session that is not discarded, that one is returned unchanged.
     * The new session is collecting (status 1), playable, has no page views yet (PageViewDAO
     * counts them) and starts and ends at the hit's timestamp.
     */
    public Session saveSession(int websiteId, String hostName, String browserSessionId, int leadId, Lead lead, int visitNumber, String ip, int timestamp, String userAgent,
            BrowserData browserData, Map<String, String> params, String pageId, String fullUrl, int timezoneOffsetMinutes, IPTable ipTable, DBInfo c) throws DaoException {
        Session existing = findSession(websiteId, browserSessionId, timestamp, c);
        if (existing != null && !existing.isDiscard()) {
            return existing;
        }
        Session session = new Session();
        session.setWebsiteid(websiteId);
        session.setSessionid(browserSessionId);
        session.setLeadid(leadId);
        session.setBrowserLead(lead != null ? lead.getBrowserLead() : null);
        session.setVisitnumber(visitNumber);
        session.setIp(ip);
        session.setStarttime(timestamp);
        session.setEndtime(timestamp);
        session.setPagecount(0);
        session.setJourneyflags(JourneyFlags.IS_PLAYABLE.getValue());
        session.setIsPlayable(1);
        session.setStatus(Session.STATUS_COLLECTING);
        if (browserData != null) {
            session.setMobile(browserData.getDeviceId());
            session.setBrowser(browserData.getBrowserName());
            session.setBrowserversion(browserData.getBrowserVersion());
            session.setOs(browserData.getOs());
        }
        session.setUseragent(userAgent);
        session.setTimezone(timezoneOffsetMinutes);
        session.setCountry(ipTable != null ? ipTable.getCountry() : null);
        session.setEntrypage(ProcessorUtils.parseInt(pageId));
        session.setEntryurl(fullUrl);
        session.setReferer(params != null ? params.get("ref") : null);
        return saveOrUpdateEntity(session, null, c);
    }

    /**
     * Writes the values the filters change on a session: start and end time, focus time, the
     * error and playable markers and the journey flags. The end time only moves forward, since
     * PageViewDAO may have moved it on since the session was read; page count and status are left
     * to their own writers (PageViewDAO and post-processing).
     */
    public Session save(Session session, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_session SET starttime = ?, endtime = GREATEST(endtime, ?), focustime = ?, haserror = ?, isplayable = ?, journeyflags = ? "
                + "WHERE id = ?", c,
                session.getStarttime(), session.getEndtime(), session.getFocusTime(), session.getHasError(), session.getIsPlayable(), session.getJourneyflags(), session.getId());
        return session;
    }

    private Session findSession(int websiteId, String browserSessionId, int timestamp, DBInfo c) throws DaoException {
        if (browserSessionId == null || "".equals(browserSessionId)) {
            return null;
        }
        Session session = getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_session WHERE websiteid = ? AND sessionid = ? ORDER BY (starttime <= ?) DESC, id DESC LIMIT 1", c,
                websiteId, browserSessionId, timestamp);
        if (session == null) {
            return null;
        }
        boolean closed = session.getStatus() == Session.STATUS_CLOSED;
        session.setDiscard(closed);
        session.setProccess(closed);
        return session;
    }
}
