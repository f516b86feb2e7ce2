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

    public void setWebsiteid(int websiteid) {
        this.websiteid = websiteid;
    }

    public void setCreationtime(int creationtime) {
        this.creationtime = creationtime;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    public int getPostprocessflag() {
        return postprocessflag;
    }
}
