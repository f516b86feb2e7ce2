package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Behaviour metrics of one page view: click count, times to the first click, move and scroll
 * (milliseconds), mouse and scroll distances, average speeds, speed change and direction changes.
 * Each metric column is named by a MetricsTypes name.
 */
@Table(name = "da_metrics_pageview")
public class MetricsPageview {

    @Id
    private Long id;
    private Long pageviewid;
    private Long sessionid;
    private Integer clicknumber;
    private Double firstclicktime;
    private Double firstmovetime;
    private Double firstscrolltime;
    private Double mousedistance;
    private Double scrolldistance;
    private Double avgmousespeed;
    private Double avgscrollspeed;
    private Double speedchange;
    private Integer directionchanges;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPageviewid() {
        return pageviewid;
    }

    public void setPageviewid(Long pageviewid) {
        this.pageviewid = pageviewid;
    }

    public void setSessionid(Long sessionid) {
        this.sessionid = sessionid;
    }

    public Integer getClicknumber() {
        return clicknumber;
    }

    public Double getFirstclicktime() {
        return firstclicktime;
    }

    public Double getFirstmovetime() {
        return firstmovetime;
    }

    public Double getFirstscrolltime() {
        return firstscrolltime;
    }

    public Double getMousedistance() {
        return mousedistance;
    }

    public Double getScrolldistance() {
        return scrolldistance;
    }

    public Double getAvgmousespeed() {
        return avgmousespeed;
    }

    public Double getAvgscrollspeed() {
        return avgscrollspeed;
    }

    public Double getSpeedchange() {
        return speedchange;
    }

    public Integer getDirectionchanges() {
        return directionchanges;
    }
}
