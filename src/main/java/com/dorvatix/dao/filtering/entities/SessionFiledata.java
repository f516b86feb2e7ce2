package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * File data of a session, sharing its id: the file server holding the journey, when the row was
 * created (server epoch seconds), the tracking script's data and script versions and the
 * post-processing state (PostProcessFlag value). The page-view allowance used and the closing,
 * size and missing-page-view figures that the stats read are kept by SQL updates only.
 */
@Table(name = "da_session_filedata")
public class SessionFiledata {

    @Id
    private Long id;
    private String fileserver;
    private int websiteid;
    private int creationtime;
    @Column(name = "data_version")
    private int dataVersion;
    private String scriptVersion;
    private int postprocessflag;

    public SessionFiledata() {
    }

    public SessionFiledata(long sessionId, String fileServer) {
        this.id = sessionId;
        this.fileserver = fileServer;
    }

    public Long getId() {
        return id;
    }

    public String getFileserver() {
        return fileserver;
    }

    public int getWebsiteid() {
        return websiteid;
    }

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public int getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(int creationtime) {
        this.creationtime = creationtime;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public String getScriptVersion() {
        return scriptVersion;
    }

    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    public int getPostprocessflag() {
        return postprocessflag;
    }

    public void setPostprocessflag(int postprocessflag) {
        this.postprocessflag = postprocessflag;
    }
}
