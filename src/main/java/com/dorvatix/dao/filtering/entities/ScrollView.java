package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One scroll entry reported for a page view: the two parts of the tracker's scroll key as sent,
 * the time spent there and the time of the report.
 */
@Table(name = "da_scroll_view")
public class ScrollView {

    @Id
    private Long id;
    private int websiteid;
    private long pageviewid;
    private long pageid;
    private String keypart0;
    private String keypart1;
    private int scrolltime;
    private int starttime;

    public ScrollView() {
    }

    public ScrollView(int websiteid, long pageviewid, long pageid, String keypart0, String keypart1, int scrolltime, int starttime) {
        this.websiteid = websiteid;
        this.pageviewid = pageviewid;
        this.pageid = pageid;
        this.keypart0 = keypart0;
        this.keypart1 = keypart1;
        this.scrolltime = scrolltime;
        this.starttime = starttime;
    }
}
