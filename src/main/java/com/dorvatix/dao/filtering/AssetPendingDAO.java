package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.AssetPending;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;

import java.util.List;

/**
 * DAO for da_asset_pending, the proxied asset URLs ProxyService still has to fetch. The URLs have
 * the form &lt;proxy host&gt;/&lt;account&gt;/&lt;websiteId&gt;/&lt;date&gt;/[&lt;referrer&gt;/]&lt;http|https&gt;/&lt;host/path&gt;,
 * as MultifilterService.saveAssets receives them and ProxyService.urlReplace builds them.
 */
public class AssetPendingDAO extends GenericFilterDAO<AssetPending> {

    /**
     * Fetches tried before an unfinished asset stops being pending; ProxyService counts the tries
     * but keeps no limit of its own.
     */
    private static final int MAX_TRIES = 3;

    public AssetPendingDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<AssetPending> getGenericClass() {
        return AssetPending.class;
    }

    /**
     * The unfinished assets fetched fewer than MAX_TRIES times, of the DBInfo's website when one
     * is set, else of the whole account.
     */
    public List<AssetPending> getPendingAssets(DBInfo c) throws DaoException {
        if (c.getWebsiteId() != null) {
            return getSQLQueryResult("SELECT * FROM #propertydb#.da_asset_pending WHERE finished = 0 AND numtries < ? AND websiteid = ? ORDER BY id",
                    c, MAX_TRIES, c.getWebsiteId());
        }
        return getSQLQueryResult("SELECT * FROM #propertydb#.da_asset_pending WHERE finished = 0 AND numtries < ? ORDER BY id", c, MAX_TRIES);
    }

    /**
     * Registers the URL as pending for that day, unless it already is, together with the day's
     * link of the original asset URL (da_asset_link, hash and MD5 still unknown) that
     * AssetLinkDAO.getAsset finds when the fetched file arrives.
     */
    public AssetPending save(String date, String url, DBInfo c) throws DaoException {
        AssetPending found = get(date, url, c);
        if (found == null) {
            Integer websiteId = getWebsiteId(date, url, c);
            // A row inserted meanwhile by another thread is left as it is and read back.
            executeUpdate("INSERT INTO #propertydb#.da_asset_pending (websiteid, date, url) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE url = url",
                    c, websiteId, date, url);
            String originalUrl = getOriginalUrl(date, url);
            if (websiteId != null && originalUrl != null) {
                executeUpdate("INSERT INTO #propertydb#.da_asset_link (date, websiteid, url) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE url = url",
                        c, date, websiteId, originalUrl);
            }
            found = get(date, url, c);
        }
        return found;
    }

    /**
     * The pending row of this day and URL, or null. ProxyService asks with the original asset URL
     * (scheme://host/path), which a row holds as .../&lt;date&gt;/[&lt;referrer&gt;/]&lt;scheme&gt;/&lt;host/path&gt;.
     */
    public AssetPending get(String date, String url, DBInfo c) throws DaoException {
        return getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_asset_pending WHERE date = ? AND (url = ? OR url LIKE ?)", c, date, url,
                "%/" + date + "/%" + url.replace("://", "/"));
    }

    /**
     * The website segment in front of the date, else the DBInfo's website (may be null).
     */
    private static Integer getWebsiteId(String date, String url, DBInfo c) {
        int at = url.indexOf("/" + date + "/");
        if (at > 0) {
            String head = url.substring(0, at);
            String segment = head.substring(head.lastIndexOf('/') + 1);
            if (ProcessorUtils.isInteger(segment)) {
                return ProcessorUtils.parseInt(segment);
            }
        }
        return c.getWebsiteId();
    }

    /**
     * The asset URL the proxied URL stands for, built the way ProxyService.store builds it
     * (scheme segment to "scheme://", spaces as %20), without any fragment; null when the URL has
     * no date and scheme segments.
     */
    private static String getOriginalUrl(String date, String url) {
        int at = url.indexOf("/" + date + "/");
        if (at < 0) {
            return null;
        }
        String rest = url.substring(at + date.length() + 2);
        if (!rest.startsWith("http") && rest.indexOf('/') >= 0) {
            // Skips the referrer segment
            rest = rest.substring(rest.indexOf('/') + 1);
        }
        int slash = rest.indexOf('/');
        if (!rest.startsWith("http") || slash < 0) {
            return null;
        }
        String originalUrl = "http" + (rest.startsWith("https") ? "s" : "") + "://" + rest.substring(slash + 1);
        int fragment = originalUrl.indexOf('#');
        if (fragment >= 0) {
            originalUrl = originalUrl.substring(0, fragment);
        }
        return originalUrl.replace(" ", "%20");
    }
}
