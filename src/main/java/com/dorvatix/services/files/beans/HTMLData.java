package com.dorvatix.services.files.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The file server's getJourneyHTML answer: a page view's stored snapshot HTML, e.g.
 * {"pageViewId": 12, "html": "<html>..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HTMLData {

    private long pageViewId;
    private String html;

    public long getPageViewId() {
        return pageViewId;
    }

    public String getHtml() {
        return html;
    }
}
