package com.dorvatix.dao.files.entities;

import com.dorvatix.enums.FileStatus;

import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * One row of the package control: a stored snapshot ("<pageViewId>") or patch
 * ("<pageViewId>_<millis>") file of a session and its packaging state.
 */
@Table(name = "da_package_creation_control")
public class FileControl {

    @Id
    private Long id;
    private long sessionId;
    private long pageViewId;
    private int websiteId;
    private String file;
    private FileStatus status;
    private Date created;
    private Date updated;

    public Long getId() {
        return id;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getPageViewId() {
        return pageViewId;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public String getFile() {
        return file;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }
}
