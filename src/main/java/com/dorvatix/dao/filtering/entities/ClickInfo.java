package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One click of a page view: its coordinates (clx, cly), its time since page load (clt) and the
 * clicked element (0 when not resolved).
 */
@Table(name = "da_clickinfo")
public class ClickInfo {

    @Id
    private Long id;
    private long pageviewid;
    private int pageid;
    private int clx;
    private int cly;
    private int clt;
    private long elementid;
    private int time;

    public ClickInfo() {
    }

    public ClickInfo(long pageviewid, int pageid, int clx, int cly, int clt, long elementid, int time) {
        this.pageviewid = pageviewid;
        this.pageid = pageid;
        this.clx = clx;
        this.cly = cly;
        this.clt = clt;
        this.elementid = elementid;
        this.time = time;
    }
}
