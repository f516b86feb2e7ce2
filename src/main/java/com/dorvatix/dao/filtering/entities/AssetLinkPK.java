/*
 * Acts as a value key for asset links, compared on website, day and URL.
 */
package com.dorvatix.dao.filtering.entities;

import java.util.Date;
import java.util.Objects;

/**
 * Key of a proxied asset link: the website, the day of the proxy/&lt;date&gt; directory and the
 * original asset URL.
 */
public class AssetLinkPK {

    private Date date;
    private int websiteId;
    private String url;

    public Date getDate() {
        return date;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssetLinkPK)) {
            return false;
        }
        AssetLinkPK other = (AssetLinkPK) o;
        // Dates are compared through getTime(), so Date objects of different classes holding the
        // same millisecond match, and two null dates match. The time of day counts, so keys for
        // one day must carry the same instant to be equal.
        return websiteId == other.websiteId
                && Objects.equals(date == null ? null : date.getTime(), other.date == null ? null : other.date.getTime())
                && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same getTime() value that equals compares, so equal keys get equal hashes.
        return Objects.hash(date == null ? null : date.getTime(), websiteId, url);
    }
}
