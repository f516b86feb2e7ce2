package com.dorvatix.dao.filtering.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Table;

/**
 * A proxied asset of a website on one day, stored as proxy/&lt;date&gt;/&lt;proxyHash&gt;.&lt;ext&gt;.
 * md5Hash is null until the file is known, "" when the day's copy is a symbolic link to the file
 * of another link (whose proxy hash it then holds), else the file's MD5.
 */
@Table(name = "da_asset_link")
public class AssetLink {

    @EmbeddedId
    private AssetLinkPK assetLinkPK;
    @Column(name = "proxy_hash")
    private String proxyHash;
    @Column(name = "md5_hash")
    private String md5Hash;
    private long fileSize;

    public AssetLinkPK getAssetLinkPK() {
        return assetLinkPK;
    }

    public String getProxyHash() {
        return proxyHash;
    }

    public String getUrl() {
        return assetLinkPK.getUrl();
    }

    public int getWebsiteId() {
        return assetLinkPK.getWebsiteId();
    }
}
