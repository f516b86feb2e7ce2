package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * A visit: the page views one browser session id (sid) sent to a website. Id 0 with sessionid "0"
 * stands for "no session" (SessionDAO.getSession never returns null).
 * <p>
 * status is STATUS_COLLECTING (1) while the processor adds hits to the session and
 * STATUS_CLOSED (2) once post-processing has closed it; the stats queries read status 2 as a
 * closed session. journeyflags holds JourneyFlags bits and mobile the device id of BrowserData
 * (0 desktop, 1 mobile, 2 tablet; the stats use 3 for all devices).
 */
@Table(name = "da_session")
public class Session {

    public static final int STATUS_COLLECTING = 1;
    public static final int STATUS_CLOSED = 2;

    @Id
    private Long id;
    private String sessionid;
    private int websiteid;
    private int leadid;
    private String browserLead;
    private int visitnumber;
    private String ip;
    private int starttime;
    private int endtime;
    private int focusTime;
    private int pagecount;
    private int hasError;
    private int isPlayable;
    private int journeyflags;
    private int status;
    private int mobile;
    private String browser;
    private String browserversion;
    private String os;
    private String useragent;
    private int timezone;
    private Integer country;
    private int entrypage;
    private String entryurl;
    private String referer;
    /**
     * Set by SessionDAO when the stored session is closed: further page views start a new one.
     */
    @Transient
    private boolean discard;
    /**
     * Set by SessionDAO when post-processing has already handled (closed) the session.
     */
    @Transient
    private boolean proccess;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public int getWebsiteid() {
        return websiteid;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public int getLeadid() {
        return leadid;
    }

    public void setLeadid(int leadid) {
        this.leadid = leadid;
    }

    public String getBrowserLead() {
        return browserLead;
    }

    public void setBrowserLead(String browserLead) {
        this.browserLead = browserLead;
    }

    public void setVisitnumber(int visitnumber) {
        this.visitnumber = visitnumber;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getStarttime() {
        return starttime;
    }

    public void setStarttime(int starttime) {
        this.starttime = starttime;
    }

    public int getEndtime() {
        return endtime;
    }

    public void setEndtime(int endtime) {
        this.endtime = endtime;
    }

    public int getFocusTime() {
        return focusTime;
    }

    public void setFocusTime(int focusTime) {
        this.focusTime = focusTime;
    }

    public int getPagecount() {
        return pagecount;
    }

    public void setPagecount(int pagecount) {
        this.pagecount = pagecount;
    }

    public int getHasError() {
        return hasError;
    }

    public void setHasError(int hasError) {
        this.hasError = hasError;
    }

    public int getIsPlayable() {
        return isPlayable;
    }

    public void setIsPlayable(int isPlayable) {
        this.isPlayable = isPlayable;
    }

    public int getJourneyflags() {
        return journeyflags;
    }

    public void setJourneyflags(int journeyflags) {
        this.journeyflags = journeyflags;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMobile(int mobile) {
        this.mobile = mobile;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setBrowserversion(String browserversion) {
        this.browserversion = browserversion;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setCountry(Integer country) {
        this.country = country;
    }

    public void setEntrypage(int entrypage) {
        this.entrypage = entrypage;
    }

    public void setEntryurl(String entryurl) {
        this.entryurl = entryurl;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public boolean isDiscard() {
        return discard;
    }

    public void setDiscard(boolean discard) {
        this.discard = discard;
    }

    public void setProccess(boolean proccess) {
        this.proccess = proccess;
    }
}
