package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One hover reported for a page view: the first two parts of the tracker's hover key as sent, the
 * hover time, the time of the report and the hovered element (0 when not resolved).
 */
@Table(name = "da_hover_view")
public class HoverView {

    @Id
    private Long id;
    private long pageviewid;
    private int pageid;
    private String keypart0;
    private String keypart1;
    private int hovertime;
    private int starttime;
    private Long elementid;

    public HoverView() {
    }

    public HoverView(long pageviewid, int pageid, String keypart0, String keypart1, int hovertime, int starttime, Long elementid) {
        this.pageviewid = pageviewid;
        this.pageid = pageid;
        this.keypart0 = keypart0;
        this.keypart1 = keypart1;
        this.hovertime = hovertime;
        this.starttime = starttime;
        this.elementid = elementid;
    }
}
