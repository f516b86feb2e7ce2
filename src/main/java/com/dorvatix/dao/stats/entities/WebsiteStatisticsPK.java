package com.dorvatix.dao.stats.entities;

import org.apache.commons.lang.time.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Key of an hourly website statistics row: account, website, day and hour of day.
 */
public class WebsiteStatisticsPK {

    private String account;
    private int websiteId;
    private Date date;
    private int hour;

    public void setAccount(String account) {
        this.account = account;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(int websiteId) {
        this.websiteId = websiteId;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Keeps the day only (midnight), so the key equals the DATE column it is compared with.
     */
    public void setDate(Date date) {
        this.date = DateUtils.truncate(date, Calendar.DATE);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebsiteStatisticsPK)) {
            return false;
        }
        WebsiteStatisticsPK other = (WebsiteStatisticsPK) o;
        return websiteId == other.websiteId && hour == other.hour && Objects.equals(account, other.account)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, websiteId, date, hour);
    }
}
