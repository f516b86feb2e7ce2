package com.dorvatix.dao.filtering.entities;

import org.apache.commons.lang.time.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Key of MetricsStats and MetricsStatsLatest: the day, the website, the metric (a MetricsTypes
 * name) and the device (0-2, 3 for all devices). The date is kept as the start of its day, as
 * the DATE column stores it, so keys built from any time of a day match the stored row.
 */
public class MetricsStatsPK {

    private Date date;
    private int websiteId;
    private String metric;
    private int device;

    public MetricsStatsPK() {
    }

    public MetricsStatsPK(Date date, int websiteId, String metric, int device) {
        setDate(date);
        this.websiteId = websiteId;
        this.metric = metric;
        this.device = device;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        if (date == null) {
            this.date = null;
            return;
        }
        this.date = DateUtils.truncate(date, Calendar.DATE);
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public String getMetric() {
        return metric;
    }

    public int getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetricsStatsPK)) {
            return false;
        }
        MetricsStatsPK other = (MetricsStatsPK) o;
        return websiteId == other.websiteId && device == other.device && Objects.equals(metric, other.metric)
                && Objects.equals(date == null ? null : date.getTime(), other.date == null ? null : other.date.getTime());
    }

    @Override
    public int hashCode() {
        return Objects.hash(date == null ? null : date.getTime(), websiteId, metric, device);
    }
}
