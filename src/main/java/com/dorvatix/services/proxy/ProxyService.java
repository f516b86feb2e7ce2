/*
 * Caches web assets for a proxy as files under the journeys path, laid out as
 * websiteId/proxy/date/hash. It tracks them through pending-asset and asset-link rows, and runs
 * retention over those files. fetchAssets and get replay each pending URL against a local web
 * server and count the try. store turns a request path into a real URL and checks that the target
 * folder stays inside the proxy tree, then reuses a cached file or goes through getAsset and
 * getFile to download one. For CSS, urlReplace, replace, changeUrl and removeDotsFromURL point
 * every referenced URL back at the proxy and queue each as pending. retention calls
 * fixUnlinkedAssets, fixFile, findFile, checkInvalidFiles and clean for each website, all sharing
 * one DBInfo whose website id and connection are changed in place along the way.
 */
package com.dorvatix.services.proxy;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.WebserviceClient;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.AssetData;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DecibelDateFormatter;
import com.dorvatix.beans.PropertyInfo;
import com.dorvatix.dao.accounts.entities.RetentionEntity;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.dao.filtering.AssetPendingDAO;
import com.dorvatix.dao.filtering.entities.AssetLink;
import com.dorvatix.dao.filtering.entities.AssetPending;
import com.dorvatix.db.DBFactory;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.retention.exceptions.RetentionException;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.joda.time.DateTime;

public class ProxyService extends BeanWithAutowire {

    /**
     * Filled by autowiring when built with a thread id, or set directly by the four-argument
     * constructor.
     */
    @Autowired
    AssetPendingDAO assetPendingDAO;
    @Autowired
    AssetLinkDAO assetLinkDAO;
    @Autowired(type = AutowiredType.SERVICE)
    AccountService accountService;

    /**
     * Used both for the local replay requests in get and for real downloads in getFile.
     */
    WebserviceClient client;

    private final static DILogger LOG = new DILogger(ProxyService.class.getName());

    /**
     * Read once at class load. It serves as the outbound proxy host in getAsset, the host of
     * rewritten CSS URLs, and the marker in changeUrl for URLs that are already proxied.
     */
    private static final String PROXY_DOMAIN = Settings.getProxyHost();

    public ProxyService(Integer threadId) {
        // The thread id goes to the base class, which wires the annotated fields. A fresh client
        // is created here.
        super(threadId);
        client = new WebserviceClient();
    }

    public ProxyService(AssetPendingDAO assetPendingDAO, AssetLinkDAO assetLinkDAO, AccountService accountService, WebserviceClient client) {
        // Passes -1 as the thread id and takes all collaborators directly instead of relying on
        // autowiring.
        super(-1);
        this.assetPendingDAO = assetPendingDAO;
        this.assetLinkDAO = assetLinkDAO;
        this.accountService = accountService;
        this.client = client;
    }

    /**
     * For split-database accounts the shared DBInfo is pointed at each property in turn, so
     * pending assets are read and saved per property. Afterwards c is left on the last property.
     */
    public void fetchAssets(AccountInfo account, DBInfo c) throws ProxyException {
        try {
            if (account.isSplitDatabase()) {
                for (PropertyInfo property : account.getProperties()) {
                    c.setWebsiteId(property.getId());
                    get(assetPendingDAO.getPendingAssets(c), account.getAccountNumber(), c);
                }
            } else {
                get(assetPendingDAO.getPendingAssets(c), account.getAccountNumber(), c);
            }
        } catch (DaoException e) {
            throw new ProxyException(e);
        }
    }

    /**
     * Requests each pending asset through the local host, then adds one to its try count and saves
     * it. The count goes up whatever the response was, because the result of client.get is not
     * checked.
     */
    private void get(List<AssetPending> assets, String accountName, DBInfo c) throws DaoException {
        DecibelDateFormatter simpleDateFormat = new DecibelDateFormatter();
        if (assets.size() > 0) {
            LOG.forceLog(accountName + " has " + assets.size() + " pending assets");
        }
        for (AssetPending asset : assets) {
            String url = asset.getUrl();
            url = url.replace("://", "/");
            String nginx = "http://127.0.0.1/" + url.substring(url.indexOf(".net") + 5);
            client.get(nginx);
            asset.setNumTries(asset.getNumTries() + 1);
            assetPendingDAO.saveOrUpdateEntity(asset, asset.getId(), c);
        }
    }

    public AssetData store(String proxyHash, int websiteId, String date, String paramUrl) throws ProxyException {
        try {
            AccountInfo account = accountService.getAccountFromFullList(websiteId);
            DBInfo c = account.generateDBInfo();
            if (account.isSplitDatabase()) {
                c.setWebsiteId(websiteId);
            }
            String referrer = null;
            if (!paramUrl.startsWith("http")) {
                referrer = paramUrl.substring(0, paramUrl.indexOf("/"));
                paramUrl = paramUrl.substring(referrer.length() + 1);
            }
            String url = "http" + (paramUrl.startsWith("https") ? "s" : "") + "://" + paramUrl.substring(paramUrl.indexOf("/") + 1);

            // Only spaces are percent-encoded. Other characters go into the URL as they are.
            url = url.replace(" ", "%20");
            String path = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy" + File.separator + date;

            File dir = new File(path);
            File proxyDir = new File(Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy");
            // Rejects a date or hash that normalizes outside its parent. For example, date
            // "../../9" resolves to journeys/9, which is not under proxy, so the request fails
            // before any folder is created.
            if (!isWithin(proxyDir, dir) || !isWithin(dir, new File(dir, proxyHash))) {
                throw new IllegalArgumentException("Invalid asset location for date " + date + " and hash " + proxyHash);
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Reading the content type makes a request to the origin just to choose the file
            // extension. The connection is closed straight away, and the real download happens
            // later in getFile.
            URLConnection conn = new URL(url).openConnection();
            String extension = AssetData.getExtension(conn.getContentType());
            IOUtils.close(conn);
            // When the content type gives no extension, the cache file name is the bare hash.
            File file = new File(path + File.separator + proxyHash + (extension != null ? "." + extension  : ""));
            AssetData asset;
            if (file.exists()) {
                asset = new AssetData(file);
            } else {
                // match it to any possible files (maybe the first download failed and next time content-type is not available
                String[] listOfFiles = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(proxyHash);
                    }
                });
                // dir.list has no defined order, so when several files match, which one is reused
                // is unspecified.
                if (listOfFiles.length > 0) {
                    File f = new File(dir, listOfFiles[0]);
                    asset = new AssetData(f);
                } else {
                    String userAgent = null;
                    // An empty configured user agent counts as none, which makes getFile choose a
                    // default.
                    if (!account.getProperty(websiteId).getUserAgent().equals("")) {
                        userAgent = account.getProperty(websiteId).getUserAgent();
                    }
                    asset = getAsset(url, referrer, path, proxyHash, extension, websiteId, date, file, userAgent, c);
                }
            }
            return asset;
        } catch (Exception e) {
            throw new ProxyException(e);
        }
    }

    /**
     * Compares path text after making it absolute and removing . and .. segments, without
     * resolving symbolic links. Path.startsWith matches whole name elements, so "proxy2" is not
     * within "proxy".
     */
    private static boolean isWithin(File base, File target) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        return targetPath.startsWith(basePath);
    }

    /**
     * With no user agent given, hosts starting with "m." get the mobile string and all others the
     * desktop one. Referer is sent only when a referrer exists. Gzip is requested, and decoding is
     * left to client.getAsset.
     */
    public AssetData getFile(String url, String outboundProxy, String referrer, String fileLocation, String fileName, String userAgent) throws ProxyException {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            URL target = new URL(url);
            if (userAgent == null) {
                if (target.getHost().startsWith("m.")) {
                    userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X; en-us) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
                } else {
                    userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36";
                }
            }
            headers.put("User-Agent", userAgent);
            if (referrer != null) {
                headers.put("Referer", referrer);
            }
            if (outboundProxy != null) {
                String proxiedUrl = "http" + (url.startsWith("https") ? "s" : "") + "/" + url.substring(url.indexOf("//") + 2);
                url = "http://" + outboundProxy + "/proxied-proxy/" + proxiedUrl;
            }

            headers.put("Accept-Encoding", "gzip");
            return client.getAsset(url, headers, fileLocation, fileName);
        } catch (Exception e) {
            throw new ProxyException(e);
        }
    }

    /**
     * Downloads into a tmp_ file in the date folder, then opens a global connection on c for every
     * DAO call here. That connection is closed in finally, even on failure. If no asset link
     * matches the URL and md5, the tmp_ file is left in place and the asset is returned as
     * downloaded.
     */
    private AssetData getAsset(String url, String referrer, String path, String proxyHash, String extension, int websiteId, String date, File file, String userAgent, DBInfo c) throws ProxyException {
        Connection conn = null;
        try {
            AssetData asset = getFile(url, PROXY_DOMAIN, referrer, path, "tmp_" + proxyHash + (extension != null ? "." + extension : ""), userAgent);

            Date init = new Date();
            conn = DBFactory.openGlobalConnection();
            c.setConnection(conn);
            String fileMd5 = null;
            if (asset != null) {
                // CSS is rewritten before the md5 is read, so the hash reflects the proxied
                // content.
                if (asset.isCss() && asset.getContent() != null) {
                    urlReplace(asset, url, date, websiteId, referrer, c);
                    LOG.info("Time to manipulate asset " + proxyHash + ": " + (new Date().getTime() - init.getTime()) + " ms");
                }

                init = new Date();
                fileMd5 = asset.getFileMd5();
                if (fileMd5 != null) {
                    AssetLink assetLink = assetLinkDAO.getAsset(url, fileMd5, websiteId, c);
                    if (assetLink != null) {
                        // No extension from the content type, so the final name takes the
                        // extension detected from the downloaded asset.
                        if (extension == null || "".equals(extension)) {
                            file = new File(path + File.separator + proxyHash + (asset.getExtension() != null ? "." + asset.getExtension() : ""));
                        }
                        DecibelDateFormatter simpleDateFormat = new DecibelDateFormatter();
                        // Location of the earlier copy, built from the link's own date and hash.
                        File existingFile = new File(Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy" + File.separator + simpleDateFormat.format(assetLink.getAssetLinkPK().getDate()) + File.separator + assetLink.getProxyHash() + (asset.getExtension() != null ? "." + asset.getExtension() : ""));
                        // Deduplication: the new download is deleted and replaced by a symlink to
                        // the earlier copy. The link target is absolute, so it resolves from any
                        // working folder.
                        if (existingFile.exists() && !file.exists()) {
                            asset.getContent().delete();
                            Files.createSymbolicLink(file.toPath(), existingFile.toPath().toAbsolutePath());
                            asset.setContent(existingFile);
                            asset.setSymlink(true);
                            asset.setFileSize(0L);
                            // A symlinked asset is recorded with size 0 and an empty md5, under
                            // the earlier copy's hash.
                            fileMd5 = "";
                            proxyHash = assetLink.getProxyHash();
                        } else {
                            asset.renameFile(file);
                        }
                        assetLinkDAO.updateAssetInfo(websiteId, date, url, fileMd5, proxyHash, asset.getFileSize(), c);
                        // Marks the matching pending row as finished so it is not fetched again.
                        AssetPending assetPending = assetPendingDAO.get(date, url, c);
                        if (assetPending != null) {
                            assetPending.setFinished(1);
                            assetPendingDAO.saveOrUpdateEntity(assetPending, assetPending.getId(), c);
                        }

                        // Removes tmp_ file
                        File tempFile = new File(path + File.separator + "tmp_" + proxyHash + extension);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                }
                LOG.info("Time to return asset " + proxyHash + ": " + (new Date().getTime() - init.getTime()) + " ms");
            }
            return asset;
        } catch (Exception e) {
            throw new ProxyException(e);
        } finally {
            DBFactory.close(conn);
        }
    }

    public String urlReplace(AssetData asset, String originalUrl, String date, int websiteId, String referrer, DBInfo c) throws IOException, DaoException {

        String fileContent = ProcessorUtils.read(asset.getContent());

        String proxyUrl = "http://" + PROXY_DOMAIN + "/" + c.getDaAccount() + "/" + websiteId + "/" + date + (referrer != null ? "/" + referrer : "");

        // url(...) references are rewritten first. The second pattern only matches the
        // parenthesized @import form, and replace writes it back as url(...).
        fileContent = replace(fileContent, "url[\\s]*\\([\\s]*(?<url>[^\\)]*)[\\s]*\\)[\\s]*", originalUrl, proxyUrl, date, c);
        fileContent = replace(fileContent, "@import[\\s]*\\([\\s]*(?<url>[^\\)]*)[\\s]*\\)[\\s]*", originalUrl, proxyUrl, date, c);

        fileContent = fileContent.replaceAll("[\\s]{2,}", " ")
                .replaceAll(":hover", ".di-hover")
                .replaceAll(":invalid", ".di-invalid")
                .replaceAll("-device-width ", "-width:")
                .trim();

        ProcessorUtils.write(asset.getContent(), fileContent);
        return fileContent;
    }

    /**
     * Quotes are removed from the captured url group and it is trimmed before rewriting. The
     * pattern consumes trailing whitespace, and exactly one space is added back after the closing
     * parenthesis.
     */
    private String replace(String fileContent, String regex, String originalUrl, String proxyUrl, String date, DBInfo c) throws DaoException {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileContent);

        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(stringBuffer, "url(" + changeUrl(matcher.group(1).replaceAll("'", "").replaceAll("\"", "").trim(), originalUrl, proxyUrl, date, c) + ") ");
        }
        matcher.appendTail(stringBuffer);

        return stringBuffer.toString();
    }

    /**
     * Example: "/a/b/../c/./d" gives "/a/c/d". A ".." with nothing left to drop is ignored, so
     * "/../x" gives "/x". Empty segments are skipped, so a trailing slash is lost and an empty
     * path returns "".
     */
    private String removeDotsFromURL(String path) {
        String fixedPath = "";
        String tokens[] = path.split("/");
        String segs[] = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            if (token.equals("") || token.equals(".")) {
                // noop
            } else if (token.equals("..")) {
                // drops the nearest segment still kept
                for (int j = i - 1; j >= 0; j--) {
                    if (segs[j] != null && !segs[j].equals("")) {
                        segs[j] = "";
                        break;
                    }
                }
            } else {
                segs[i] = token;
            }
        }
        for (String seg : segs) {
            if (seg != null && !seg.equals("")) {
                fixedPath += "/" + seg;
            }
        }
        return fixedPath;
    }

    /**
     * Empty values become "none". data: URIs and URLs already containing the proxy host are
     * returned unchanged. Each rewritten URL is also saved as pending under the date so it can be
     * fetched later.
     */
    private String changeUrl(String value, String originalUrl, String proxyUrl, String date, DBInfo c) throws DaoException {
        String url = value;
        if (value.equals("")) {
            url = "none";
        } else if (!url.startsWith("data:") && !url.contains(PROXY_DOMAIN)) {
            boolean ishttps = originalUrl.startsWith("https:");

            if (url.startsWith("//")) {                                    // add schema to url if not existent
                url = "http" + (ishttps ? "s:" : ":") + url;
            }

            try {
                URI parsedURL = new URI(url);

                String query = "";
                String fragment = "";
                if (parsedURL.getQuery() != null && !parsedURL.getQuery().equals("")) {
                    query = "?" + parsedURL.getQuery();
                }
                if (parsedURL.getFragment() != null && !parsedURL.getFragment().equals("")) {
                    fragment = "#" + parsedURL.getFragment();
                }

                String fullURL = "";
                if (parsedURL.getHost() != null && !parsedURL.getHost().equals("")) {   //explicit url
                    URL fullUrl = new URL(url);
                    fullURL = fullUrl.getProtocol() + "://" + fullUrl.getAuthority() + removeDotsFromURL(parsedURL.getPath());
                } else { //url is same domain relative url
                    URL baseUrl = new URL(originalUrl);
                    if (url.startsWith("/")) {    //absolute url, just change domain
                        fullURL = baseUrl.getProtocol() + "://" + baseUrl.getAuthority() + removeDotsFromURL(parsedURL.getPath());
                    } else {   // relative path
                        fullURL = baseUrl.getProtocol() + "://" + baseUrl.getAuthority() + removeDotsFromURL(baseUrl.getPath().substring(0, baseUrl.getPath().lastIndexOf("/")) + "/" + parsedURL.getPath());
                    }

                }

                fullURL = fullURL.replaceAll("1\\.[0-9]\\.[0-9]\\.[0-9]+\\/bmi\\/", "");

                // The scheme becomes a path segment, following the layout that store parses back.
                url = proxyUrl + "/" + (fullURL.startsWith("https") ? "https/" : "http/") + fullURL.substring(fullURL.indexOf("://") + 3) + query + fragment;
                LOG.info("Extracted url from css: " + url);
                assetPendingDAO.save(date, url, c);

                return url;
            } catch (MalformedURLException | URISyntaxException e) {
                // Malformed values are logged and returned as they stand, keeping any scheme added
                // above for "//" URLs.
                LOG.info("URL " + url + " is malformed");
            }
        }
        return url;
    }

    /**
     * Returns {fixed, cleaned}, summed over the entity's websites. Both catch branches carry over
     * only the exception message.
     */
    public int[] retention(RetentionEntity retentionEntity, Connection conn) throws RetentionException {
        try {
            AccountInfo account = accountService.getAccount(retentionEntity.getAccountNumber());
            DBInfo c = account.generateDBInfo();
            c.setConnection(conn);

            // Retention days converted to seconds. For example, 30 days gives 2,592,000 seconds,
            // and the cutoff is that far before now.
            int seconds = 86400 * retentionEntity.getAdditional().getRetention().getPlaybackRetention();

            DateTime date = DateTime.now();
            date = date.minusSeconds(seconds);

            DecibelDateFormatter sdf = new DecibelDateFormatter();
            String retentionDate = sdf.format(date.toDate());

            int fixed = 0;
            int cleaned = 0;

            for (int websiteId : retentionEntity.getWebsites()) {
                c.setWebsiteId(websiteId);
                // Getting assets with empty md5_hash and tries to add it from file
                fixed += fixUnlinkedAssets(c);

                cleaned += checkInvalidFiles(websiteId, retentionDate, c);

                // Cleaning old timed out assets
                cleaned += clean(assetLinkDAO.getOldTimeOutAssets(retentionDate, c), c);
                // Cleaning assets with symlink and not valid date
                cleaned += clean(assetLinkDAO.getOldSymLinkedAssets(retentionDate, c), c);
                // Cleaning old assets that are not referred
                cleaned += clean(assetLinkDAO.getOldNotReferedAssets(retentionDate, c), c);

            }

            int[] result = {fixed, cleaned};
            return result;
        } catch (BaseException e) {
            throw new RetentionException("Error while doing enterprise proxy retention: " + e.getMessage());
        } catch (Exception e) {
            throw new RetentionException("Error while doing enterprise proxy retention: " + e.getMessage());
        }
    }

    /**
     * Counts the links for which fixFile found a file on disk.
     */
    private int fixUnlinkedAssets(DBInfo c) throws DaoException {
        List<AssetLink> assets = assetLinkDAO.getEmptyHashAssets(c);
        int fixed = 0;
        DecibelDateFormatter formatter = new DecibelDateFormatter();
        for (AssetLink asset : assets) {
            if (fixFile(asset.getWebsiteId(), asset.getProxyHash(), formatter.format(asset.getAssetLinkPK().getDate()), asset.getUrl(), c)) {
                fixed++;
            }
        }
        return fixed;
    }

    /**
     * Date folder names are parsed from the text after "proxy" and a separator. A name that is not
     * a date throws and aborts retention for every website. Empty date folders are removed
     * whatever their date.
     */
    private int checkInvalidFiles(int websiteId, String retentionDate, DBInfo c) throws DaoException {
        String path = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy";
        File dir = new File(path);
        int cleaned = 0;
        if (dir.exists()) {
            // Get all date directories
            File[] content = dir.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY);
            DecibelDateFormatter sdf = new DecibelDateFormatter();
            try {
                Date date = sdf.parse(retentionDate);
                if (content != null) {
                    for (File file : content) {
                        String name = file.getAbsolutePath();
                        String fileDate = name.substring(name.indexOf("proxy") + 6);
                        if (sdf.parse(fileDate).before(date)) {
                            File[] files = file.listFiles();
                            for (File asset : files) {
                                String proxyHash = asset.getName();
                                if (asset.getName().contains(".")) {
                                    proxyHash = asset.getName().substring(0, asset.getName().indexOf("."));
                                }
                                // tmp-prefixed files count as unreferenced and are always deleted.
                                // Other files are deleted only when no asset link uses their hash,
                                // which is taken as the name up to its first dot.
                                int assets = proxyHash.startsWith("tmp") ? 0 : assetLinkDAO.getNumberOfAssets(proxyHash, websiteId, c);
                                if (assets == 0) {
                                    if (asset.delete()) {
                                        cleaned++;
                                    }
                                }
                            }
                        }
                        if (file.listFiles().length == 0) {
                            if (!file.delete()) {
                                LOG.info("Not able to delete " + file.getName());
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                throw new DaoException(e);
            }
        }
        return cleaned;
    }

    public boolean fixFile(int websiteId, String proxyHash, String date, String url, DBInfo c) throws DaoException {
        String fileName;
        if ((proxyHash == null || "".equals(proxyHash)) && url.contains("://")) {
            proxyHash = assetLinkDAO.getMd5(date + "/" + (url.startsWith("https") ? "https/" : "http/") + url.substring(url.indexOf("://") + 3), c);
        }

        fileName = findFile(proxyHash, date, url, websiteId, c);

        if (fileName == null && ! "".equals(proxyHash)) {
            IOFileFilter filter = new WildcardFileFilter(proxyHash + "*");
            File f = new File(Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy");
            Collection<File> files = FileUtils.listFiles(f, filter, TrueFileFilter.TRUE);
            if (!files.isEmpty()) {
                fileName = files.iterator().next().getAbsolutePath();
            }
        }
        // Found: the link gets the value getMd5 returns for the file path and counts as fixed. Not
        // found: the md5 is stored as null.
        if (fileName != null) {
            String fileMd5 = assetLinkDAO.getMd5(fileName, c);
            assetLinkDAO.update(websiteId, date, url, fileMd5, proxyHash, c);
            return true;
        }

        assetLinkDAO.update(websiteId, date, url, null, proxyHash, c);
        return false;
    }

    /**
     * Recursive wildcard search for names starting with the hash under that date's folder. It
     * returns the first hit in iteration order, or null when the folder is missing or nothing
     * matches.
     */
    private String findFile(String proxyHash, String date, String url, int websiteId, DBInfo c) throws DaoException {
        String datePath;
        String fileName;
        datePath = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "proxy" + File.separator + date;
        File path = new File(datePath);
        fileName = null;
        if (path.exists()) {
            IOFileFilter filter = new WildcardFileFilter(proxyHash + "*");
            Collection<File> files = FileUtils.listFiles(path, filter, TrueFileFilter.TRUE);
            if (!files.isEmpty()) {
                fileName = files.iterator().next().getAbsolutePath();
            }
        }
        return fileName;
    }

    /**
     * Counts only files that were found and actually deleted.
     */
    private int clean(List<AssetLink> assets, DBInfo c) throws DaoException {
        int cleaned = 0;
        DecibelDateFormatter formatter = new DecibelDateFormatter();
        for (AssetLink asset : assets) {
            String fileName = findFile(asset.getProxyHash(), formatter.format(asset.getAssetLinkPK().getDate()), asset.getUrl(), asset.getWebsiteId(), c);
            if (fileName != null) {
                File f = new File(fileName);
                if (f.delete()) {
                    cleaned++;
                }
            }
        }
        return cleaned;
    }
}
