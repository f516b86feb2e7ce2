package com.dorvatix.dao.files.entities;

import com.dorvatix.enums.FileStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The package of one session: its page views with the stored files to be packaged, assembled
 * from the package control rows.
 */
public class PackageControl {

    private long sessionId;
    private int websiteId;
    private List<PageViewFiles> pageViews = new ArrayList<PageViewFiles>();

    public PackageControl(long sessionId, int websiteId) {
        this.sessionId = sessionId;
        this.websiteId = websiteId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public List<PageViewFiles> getPageViews() {
        return pageViews;
    }

    /**
     * Adds a file under its page view, creating the page view entry on its first file.
     */
    public void addFile(FileControl file) {
        for (PageViewFiles pageView : pageViews) {
            if (pageView.getPageViewId() == file.getPageViewId()) {
                pageView.getFiles().add(file);
                return;
            }
        }
        PageViewFiles pageView = new PageViewFiles(file.getPageViewId());
        pageView.getFiles().add(file);
        pageViews.add(pageView);
    }

    /**
     * The number of files claimed for building (IN_PROGRESS).
     */
    public int checkInprogressFileNumber() {
        int number = 0;
        for (PageViewFiles pageView : pageViews) {
            for (FileControl file : pageView.getFiles()) {
                if (file.getStatus() == FileStatus.IN_PROGRESS) {
                    number++;
                }
            }
        }
        return number;
    }
}
