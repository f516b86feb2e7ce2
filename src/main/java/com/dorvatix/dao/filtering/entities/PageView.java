/*
 * Holds one da_page_view row as mutable fields that are set one at a time through setters. Nothing
 * is checked or derived, so every value is stored exactly as the caller sets it.
 */
package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One view of a page within a session. Id 0 stands for "no page view" (PageViewDAO.getPageView
 * never returns null). browsertime is the browser's view timestamp (the pvid), starttime and
 * endtime server epoch seconds, the timings milliseconds; fragmentId and queryId are 0 when the
 * view had none, titleId is null when it sent no title.
 */
@Table(name = "da_page_view")
public class PageView {

    /**
     * Boxed, so it stays null until setId is called; the 0 "no page view" id has to be set
     * explicitly.
     */
    @Id
    private Long id;
    /**
     * A long session id and an int page id, matching the Long id of Session and the Integer id of
     * Page.
     */
    private long sessionid;
    private int pageid;
    private String method;
    private String referer;
    private int pagerole;
    private long browsertime;
    private int starttime;
    private int endtime;
    private int connTime;
    private int downTime;
    private int rendTime;
    private int fireTime;
    private int focusTime;
    /**
     * A plain int, so a view whose setFragmentId was never called reads as 0, the value used for
     * no fragment; queryId behaves the same way.
     */
    private int fragmentId;
    private int queryId;
    /**
     * Integer rather than int, unlike fragmentId and queryId, so a view that sent no title (null)
     * stays distinct from a title id of 0.
     */
    private Integer titleId;
    /**
     * The setter replaces the whole value, so a caller adding one flag must first combine it with
     * getJourneyflags.
     */
    private int journeyflags;
    private int httpError;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSessionid() {
        return sessionid;
    }

    public void setSessionid(long sessionid) {
        this.sessionid = sessionid;
    }

    public int getPageid() {
        return pageid;
    }

    public void setPageid(int pageid) {
        this.pageid = pageid;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setPagerole(int pagerole) {
        this.pagerole = pagerole;
    }

    public void setBrowsertime(long browsertime) {
        this.browsertime = browsertime;
    }

    public int getStarttime() {
        return starttime;
    }

    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    public void setEndtime(int endtime) {
        this.endtime = endtime;
    }

    public void setConnTime(int connTime) {
        this.connTime = connTime;
    }

    public void setDownTime(int downTime) {
        this.downTime = downTime;
    }

    public void setRendTime(int rendTime) {
        this.rendTime = rendTime;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    public int getQueryId() {
        return queryId;
    }

    public void setQueryId(int queryId) {
        this.queryId = queryId;
    }

    public void setTitleId(Integer titleId) {
        this.titleId = titleId;
    }

    public int getJourneyflags() {
        return journeyflags;
    }

    public void setJourneyflags(int journeyflags) {
        this.journeyflags = journeyflags;
    }

    public int getHttpError() {
        return httpError;
    }

    public void setHttpError(int httpError) {
        this.httpError = httpError;
    }
}
