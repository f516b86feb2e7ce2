package com.dorvatix.services.files.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored file of a page view waiting to be packaged: the page view's snapshot, or (with a
 * patch name) one of its patch batches.
 */
public class SnapshotData {

    private int websiteId;
    private long pageViewId;
    private List<String> patches = new ArrayList<String>();
    private boolean fromWorking;
    private String originalFileName;

    public SnapshotData(int websiteId, long pageViewId) {
        this.websiteId = websiteId;
        this.pageViewId = pageViewId;
    }

    public long getPageViewId() {
        return pageViewId;
    }

    /**
     * Patch names ("<pageViewId>_<millis>"); empty for a snapshot.
     */
    public List<String> getPatches() {
        return patches;
    }

    public void addPatch(String patchName) {
        patches.add(patchName);
    }

    /**
     * True when the file was taken from the pending storage.
     */
    public void setFromWorking(boolean fromWorking) {
        this.fromWorking = fromWorking;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }
}
