package com.dorvatix.services.files.beans;

import com.dorvatix.utils.ProcessorUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A session's journey: its page views, each with its snapshot and its patches in time order. It
 * is the file server's getJourney answer and the content of a session package written by
 * JourneyGeneratorService (the JSON format is described there).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JourneyData {

    private long sessionId;
    private int websiteId;
    private List<PageView> pageViews = new ArrayList<PageView>();

    public JourneyData() {
    }

    public JourneyData(long sessionId, int websiteId) {
        this.sessionId = sessionId;
        this.websiteId = websiteId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public List<PageView> getPageViews() {
        return pageViews;
    }

    /**
     * The page view's entry, added at the end when the journey has none yet.
     */
    public PageView getOrAddPageView(long pageViewId) {
        for (PageView pageView : pageViews) {
            if (pageView.pageViewId == pageViewId) {
                return pageView;
            }
        }
        PageView pageView = new PageView();
        pageView.pageViewId = pageViewId;
        pageViews.add(pageView);
        return pageView;
    }

    /**
     * A page view: its snapshot HTML (null until stored) and its patch batches.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class PageView {

        private long pageViewId;
        private String snapshot;
        private List<Patch> patches = new ArrayList<Patch>();

        public long getPageViewId() {
            return pageViewId;
        }

        public String getSnapshot() {
            return snapshot;
        }

        public void setSnapshot(String snapshot) {
            this.snapshot = snapshot;
        }

        public List<Patch> getPatches() {
            return patches;
        }

        /**
         * Adds a patch batch, or replaces the one of the same name, keeping the batches ordered
         * by the time in their names ("<pageViewId>_<millis>").
         */
        public void addPatch(String name, String data) {
            for (Iterator<Patch> it = patches.iterator(); it.hasNext();) {
                if (it.next().name.equals(name)) {
                    it.remove();
                }
            }
            Patch patch = new Patch();
            patch.name = name;
            patch.data = data;
            patches.add(patch);
            Collections.sort(patches, new Comparator<Patch>() {
                public int compare(Patch o1, Patch o2) {
                    return Long.compare(time(o1), time(o2));
                }
            });
        }

        private static long time(Patch patch) {
            return ProcessorUtils.parseLong(patch.name.substring(patch.name.indexOf('_') + 1));
        }
    }

    /**
     * One stored patch batch: its name and its data as collected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Patch {

        private String name;
        private String data;

        public String getName() {
            return name;
        }

        public String getData() {
            return data;
        }
    }
}
