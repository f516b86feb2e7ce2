package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.Page;
import com.dorvatix.dao.filtering.entities.PageView;
import com.dorvatix.enums.JourneyFlags;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for da_page_view. Inserting a page view also counts it on its session (pagecount) and moves
 * the session's end time to it.
 */
public class PageViewDAO extends GenericFilterDAO<PageView> {

    public PageViewDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<PageView> getGenericClass() {
        return PageView.class;
    }

    @Override
    public PageView saveOrUpdateEntity(PageView pageView, Object id, DBInfo c) throws DaoException {
        PageView saved = super.saveOrUpdateEntity(pageView, id, c);
        if (id == null && saved.getSessionid() > 0) {
            executeUpdate("UPDATE #propertydb#.da_session SET pagecount = pagecount + 1, endtime = GREATEST(endtime, ?) WHERE id = ?", c, saved.getStarttime(), saved.getSessionid());
        }
        return saved;
    }

    /**
     * The page view of the session with this browser view time (pvid) on this page; a page view
     * with id 0 when there is none. The session id already belongs to one website.
     */
    public PageView getPageView(int websiteId, String sessionId, long browserTime, String pageId, DBInfo c) throws DaoException {
        long session = ProcessorUtils.parseLong(sessionId);
        if (session != 0L) {
            PageView view = getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_page_view WHERE sessionid = ? AND browsertime = ? AND pageid = ? ORDER BY id LIMIT 1", c,
                    session, browserTime, ProcessorUtils.parseInt(pageId));
            if (view != null) {
                return view;
            }
        }
        PageView none = new PageView();
        none.setId(0L);
        return none;
    }

    /**
     * The session's latest page view on one of the pages, or null.
     */
    public PageView getGoalPageView(long sessionId, List<Page> pages, DBInfo c) throws DaoException {
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        List<Object> params = new ArrayList<Object>();
        params.add(sessionId);
        for (Page page : pages) {
            params.add(page.getId());
        }
        String placeholders = String.join(", ", Collections.nCopies(pages.size(), "?"));
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_page_view WHERE sessionid = ? AND pageid IN (" + placeholders + ") ORDER BY id DESC LIMIT 1", c,
                params.toArray());
    }

    /**
     * Moves the end time on to the timestamp and stores the load timings; a timing below 0 (the
     * click path sends -1) leaves its column unchanged.
     */
    public void updatePageView(long pageViewId, int timestamp, int connTime, int downTime, int rendTime, int fireTime, DBInfo c) throws DaoException {
        StringBuilder sql = new StringBuilder("UPDATE #propertydb#.da_page_view SET endtime = GREATEST(endtime, ?)");
        List<Object> params = new ArrayList<Object>();
        params.add(timestamp);
        addTiming(sql, params, "conntime", connTime);
        addTiming(sql, params, "downtime", downTime);
        addTiming(sql, params, "rendtime", rendTime);
        addTiming(sql, params, "firetime", fireTime);
        sql.append(" WHERE id = ?");
        params.add(pageViewId);
        executeUpdate(sql.toString(), c, params.toArray());
    }

    /**
     * Moves the end time on to the timestamp and adds the focus time (milliseconds).
     */
    public void updatePageView(long pageViewId, int timestamp, int focusTime, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_page_view SET endtime = GREATEST(endtime, ?), focustime = focustime + ? WHERE id = ?", c, timestamp, focusTime, pageViewId);
    }

    /**
     * Stores the page view's HTTP error code and leaves its other columns as they are.
     */
    public void updateHttpError(long pageViewId, int httpError, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_page_view SET httperror = ? WHERE id = ?", c, httpError, pageViewId);
    }

    /**
     * Marks the page view's journey incomplete because its snapshot was too large to send.
     */
    public void setJourneyError(Long pageViewId, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_page_view SET journeyflags = journeyflags | ? WHERE id = ?", c, JourneyFlags.INCOMPLETE_SIZE.getValue(), pageViewId);
    }

    private static void addTiming(StringBuilder sql, List<Object> params, String column, int value) {
        if (value >= 0) {
            sql.append(", ").append(column).append(" = ?");
            params.add(value);
        }
    }
}
