package com.dorvatix.dao.files.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored files (snapshot and patches) of one page view within a package.
 */
public class PageViewFiles {

    private long pageViewId;
    private List<FileControl> files = new ArrayList<FileControl>();

    public PageViewFiles(long pageViewId) {
        this.pageViewId = pageViewId;
    }

    public long getPageViewId() {
        return pageViewId;
    }

    public List<FileControl> getFiles() {
        return files;
    }
}
