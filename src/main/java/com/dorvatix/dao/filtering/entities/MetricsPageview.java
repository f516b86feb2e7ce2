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

    public MetricsPageview() {
    }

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

    public Long getSessionid() {
        return sessionid;
    }

    public void setSessionid(Long sessionid) {
        this.sessionid = sessionid;
    }

    public Integer getClicknumber() {
        return clicknumber;
    }

    public void setClicknumber(Integer clicknumber) {
        this.clicknumber = clicknumber;
    }

    public Double getFirstclicktime() {
        return firstclicktime;
    }

    public void setFirstclicktime(Double firstclicktime) {
        this.firstclicktime = firstclicktime;
    }

    public Double getFirstmovetime() {
        return firstmovetime;
    }

    public void setFirstmovetime(Double firstmovetime) {
        this.firstmovetime = firstmovetime;
    }

    public Double getFirstscrolltime() {
        return firstscrolltime;
    }

    public void setFirstscrolltime(Double firstscrolltime) {
        this.firstscrolltime = firstscrolltime;
    }

    public Double getMousedistance() {
        return mousedistance;
    }

    public void setMousedistance(Double mousedistance) {
        this.mousedistance = mousedistance;
    }

    public Double getScrolldistance() {
        return scrolldistance;
    }

    public void setScrolldistance(Double scrolldistance) {
        this.scrolldistance = scrolldistance;
    }

    public Double getAvgmousespeed() {
        return avgmousespeed;
    }

    public void setAvgmousespeed(Double avgmousespeed) {
        this.avgmousespeed = avgmousespeed;
    }

    public Double getAvgscrollspeed() {
        return avgscrollspeed;
    }

    public void setAvgscrollspeed(Double avgscrollspeed) {
        this.avgscrollspeed = avgscrollspeed;
    }

    public Double getSpeedchange() {
        return speedchange;
    }

    public void setSpeedchange(Double speedchange) {
        this.speedchange = speedchange;
    }

    public Integer getDirectionchanges() {
        return directionchanges;
    }

    public void setDirectionchanges(Integer directionchanges) {
        this.directionchanges = directionchanges;
    }
}
