package com.dorvatix.dao.filtering;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.entities.AssetLink;
import com.dorvatix.exceptions.DaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DAO for da_asset_link, the proxied assets of each website and day (see AssetLink for the
 * meaning of md5_hash), and for da_split_resource, the resource files sent to the file server.
 * Retention partitions the links dated before the retention date by md5_hash: null (the fetch
 * never completed, "timed out"), "" (symbolic link) and a value (own file).
 */
public class AssetLinkDAO extends GenericFilterDAO<AssetLink> {

    /**
     * No link dated on or after the retention date uses the same file (proxy hash).
     */
    private static final String NOT_USED_SINCE = " AND NOT EXISTS (SELECT 1 FROM #propertydb#.da_asset_link n"
            + " WHERE n.websiteid = a.websiteid AND n.proxy_hash = a.proxy_hash AND n.date >= ?)";

    public AssetLinkDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<AssetLink> getGenericClass() {
        return AssetLink.class;
    }

    /**
     * The newest link of the URL whose file has this MD5 (its file can be linked to); else the
     * newest link of the URL whose file is not known yet (registered by AssetPendingDAO.save);
     * else null.
     */
    public AssetLink getAsset(String url, String fileMd5, int websiteId, DBInfo c) throws DaoException {
        AssetLink link = getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_asset_link WHERE websiteid = ? AND url = ? AND md5_hash = ? "
                + "ORDER BY date DESC LIMIT 1", c, websiteId, url, fileMd5);
        if (link == null) {
            link = getFirstSQLQueryResult("SELECT * FROM #propertydb#.da_asset_link WHERE websiteid = ? AND url = ? AND md5_hash IS NULL "
                    + "ORDER BY date DESC LIMIT 1", c, websiteId, url);
        }
        return link;
    }

    /**
     * Records the file of the day's link, creating the link when absent.
     */
    public void updateAssetInfo(int websiteId, String date, String url, String fileMd5, String proxyHash, long fileSize, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_asset_link (date, websiteid, url, proxy_hash, md5_hash, filesize) VALUES (?, ?, ?, ?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE proxy_hash = VALUES(proxy_hash), md5_hash = VALUES(md5_hash), filesize = VALUES(filesize)",
                c, date, websiteId, url, proxyHash, fileMd5, fileSize);
    }

    /**
     * Sets the MD5 (null: file still not found) and proxy hash of the day's link.
     */
    public void update(int websiteId, String date, String url, String fileMd5, String proxyHash, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_asset_link SET md5_hash = ?, proxy_hash = ? WHERE websiteid = ? AND date = ? AND url = ?",
                c, fileMd5, proxyHash, websiteId, date, url);
    }

    /**
     * Links dated before the retention date whose fetch never completed (no MD5).
     */
    public List<AssetLink> getOldTimeOutAssets(String retentionDate, DBInfo c) throws DaoException {
        return getLinks("a.date < ? AND a.md5_hash IS NULL AND a.proxy_hash <> ''", c, retentionDate);
    }

    /**
     * Symbolic-link entries dated before the retention date whose target file no newer link uses.
     */
    public List<AssetLink> getOldSymLinkedAssets(String retentionDate, DBInfo c) throws DaoException {
        return getLinks("a.date < ? AND a.md5_hash = '' AND a.proxy_hash <> ''" + NOT_USED_SINCE, c, retentionDate, retentionDate);
    }

    /**
     * Links with their own file dated before the retention date that no newer link refers to.
     */
    public List<AssetLink> getOldNotReferedAssets(String retentionDate, DBInfo c) throws DaoException {
        return getLinks("a.date < ? AND a.md5_hash <> '' AND a.proxy_hash <> ''" + NOT_USED_SINCE, c, retentionDate, retentionDate);
    }

    /**
     * Links whose file MD5 is not known yet.
     */
    public List<AssetLink> getEmptyHashAssets(DBInfo c) throws DaoException {
        return getLinks("a.md5_hash IS NULL", c);
    }

    /**
     * How many links of the website use the file with this proxy hash.
     */
    public int getNumberOfAssets(String proxyHash, int websiteId, DBInfo c) throws DaoException {
        return (int) getLongResult("SELECT COUNT(*) FROM #propertydb#.da_asset_link WHERE websiteid = ? AND proxy_hash = ?", c, websiteId, proxyHash);
    }

    /**
     * Registers a resource file before it is sent to the file server.
     */
    public void saveSplitResource(int websiteId, String date, String fileName, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_split_resource (websiteid, date, filename) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE filename = filename",
                c, websiteId, date, fileName);
    }

    /**
     * Stores the size of a written resource file, of the DBInfo's website when one is set.
     */
    public void updateSplitResourceSize(String date, String fileName, long size, DBInfo c) throws DaoException {
        if (c.getWebsiteId() != null) {
            executeUpdate("UPDATE #propertydb#.da_split_resource SET size = ? WHERE date = ? AND filename = ? AND websiteid = ?",
                    c, size, date, fileName, c.getWebsiteId());
        } else {
            executeUpdate("UPDATE #propertydb#.da_split_resource SET size = ? WHERE date = ? AND filename = ?", c, size, date, fileName);
        }
    }

    /**
     * The links matching the condition, of the DBInfo's website when one is set (retention sets
     * it per website).
     */
    private List<AssetLink> getLinks(String where, DBInfo c, Object... params) throws DaoException {
        List<Object> values = new ArrayList<Object>(Arrays.asList(params));
        String sql = "SELECT a.* FROM #propertydb#.da_asset_link a WHERE " + where;
        if (c.getWebsiteId() != null) {
            sql += " AND a.websiteid = ?";
            values.add(c.getWebsiteId());
        }
        return getSQLQueryResult(sql, c, values.toArray());
    }
}
