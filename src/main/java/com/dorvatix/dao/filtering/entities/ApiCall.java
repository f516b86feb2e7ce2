package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One tracked API call ("apicall" item) of a page view, at the page-view start plus the item
 * offset.
 */
@Table(name = "da_api_call")
public class ApiCall {

    @Id
    private Long id;
    private String api;
    private long sessionid;
    private long pageviewid;
    private int time;

    public void setApi(String api) {
        this.api = api;
    }

    public void setSessionid(long sessionid) {
        this.sessionid = sessionid;
    }

    public void setPageviewid(long pageviewid) {
        this.pageviewid = pageviewid;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
