/*
 * Checks that ProxyService stores fetched assets, rewrites the URLs inside CSS, turns a file whose
 * content matches another day's copy into a symbolic link, refuses a hash or date that would leave
 * the proxy folder, and in retention fills in missing hashes and deletes unreferenced files. A
 * static HttpServer, started once for the class, answers from FILES and records each request path
 * with its User-Agent in REQUESTS; setUp clears REQUESTS before every test. Most tests first queue
 * an asset the way a page does, through MultifilterService.saveAssets, and then call store with
 * the MD5 name the proxy front would use. They then read back the written file, the pending queue
 * and the asset link rows.
 */
package com.dorvatix.services.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvatix.TestSupport;
import com.dorvatix.base.WebserviceClient;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.AssetData;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DecibelDateFormatter;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.dao.filtering.AssetPendingDAO;
import com.dorvatix.dao.filtering.entities.AssetLink;
import com.dorvatix.db.DBFactory;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.filtering.MultifilterService;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ProxyService against a local HTTP server on the proxy.host of the test settings
 * (127.0.0.1:18083), which serves the original assets under /assets/ and, as the outbound proxy,
 * the same files under /proxied-proxy/http/127.0.0.1:18083/assets/.
 */
public class ProxyServiceTest {

    /**
     * The host and port serve both as the authority of the proxied URLs and as part of the path
     * that is hashed into file names.
     */
    private static final String ORIGIN = "127.0.0.1:18083";
    /**
     * A fixed past date, so its proxy folder differs from today's and retention treats its files
     * as old.
     */
    private static final String OLD = "2020-01-01";
    /**
     * Covers a relative URL, a protocol-relative one with port, query and fragment, one two levels
     * up, a data URI and a :hover selector, each with its own expected rewrite.
     */
    private static final String CSS = "body { background: url('../img/bg.png') }\n"
            + ".a { background:url( //cdn.example.com:8443/x.png?v=2#f ) }\n"
            + ".b { background: url(\"../../top.png\") }\n"
            + ".c { background: url(data:image/png;base64,AAAA) }\n"
            + "a:hover   { color: red }\n";
    /**
     * Served as the image asset; its 7 bytes give the filesize 7 expected in the link rows.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * Maps a request path to a String, sent as UTF-8 text/css, or to a byte[], sent as image/png.
     */
    private static final Map<String, Object> FILES = new HashMap<>();
    /**
     * Synchronized because the server's handler adds entries on its own thread while the tests
     * read them.
     */
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    /**
     * Today's date as the formatter writes it, which is the date segment used in both the proxied
     * URLs and the folder names.
     */
    private final String today = new DecibelDateFormatter().format(new Date());
    private DBInfo c;
    private ProxyService proxy;

    @BeforeClass
    public static void startServer() throws Exception {
        FILES.put("/assets/css/site.css", CSS);
        FILES.put("/assets/img/bg.png", PNG);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18083), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            REQUESTS.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            Object file = FILES.get(path.replace("/proxied-proxy/http/" + ORIGIN, ""));
            // An unknown path gives a null file, so the cast yields a null body and the branch
            // below answers 404.
            byte[] body = file instanceof String ? ((String) file).getBytes(StandardCharsets.UTF_8) : (byte[]) file;
            if (body == null) {
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", file instanceof String ? "text/css; charset=utf-8" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                // Closing the body stream completes the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        AccountInfo account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
        proxy = new ProxyService(1);
        REQUESTS.clear();
    }

    /** The proxied URL of an asset, as the pages and urlReplace write it. */
    private static String proxied(String date, String path) {
        return "http://" + ORIGIN + "/da-10011/276/" + date + "/http/" + ORIGIN + path;
    }

    /** The file name the proxy front gives an asset: MD5 of date/scheme/host/path. */
    private static String hash(String date, String path) {
        return DigestUtils.md5Hex(date + "/http/" + ORIGIN + path);
    }

    /** Queues the asset as a page's asset list does (MultifilterService.saveAssets), then stores it. */
    private AssetData store(String date, String path) throws Exception {
        // Queueing first gives store a pending row to finish and a link row to fill in; the
        // connection test shows that without this step no link is found.
        new MultifilterService(1).saveAssets(new JSONArray().put(proxied(date, path)), TestSupport.WEBSITE, "da-10011", c);
        // The last argument is scheme, host and path with no leading slash, the same form that
        // follows the date in the proxied URL.
        return proxy.store(hash(date, path), TestSupport.WEBSITE, date, "http/" + ORIGIN + path);
    }

    private static File proxyDir(String date) {
        // Stored assets go into one folder per date under website 276's journeys folder.
        return new File(Settings.getJourneysPath(), "276/proxy/" + date);
    }

    @Test
    public void storesCssWithRewrittenUrlsAndQueuesThem() throws Exception {
        AssetData asset = store(today, "/assets/css/site.css");

        // The stored file is named by the hash plus the asset's extension.
        File file = new File(proxyDir(today), hash(today, "/assets/css/site.css") + ".css");
        assertEquals(file.getAbsoluteFile(), asset.getContent().getAbsoluteFile());
        // No temporary or second file may remain beside the stored one.
        assertEquals("only the stored file is left", List.of(file.getName()), List.of(proxyDir(today).list()));
        String css = Files.readString(file.toPath());
        String base = "http://" + ORIGIN + "/da-10011/276/" + today;
        // Relative URLs resolve against the CSS's own folder (../img gives /assets/img/bg.png,
        // ../../top.png gives /top.png). The protocol-relative URL becomes http with host and
        // port. Quotes and inner spaces are dropped and the data URI stays as written. :hover
        // becomes the class .di-hover, runs of spaces collapse and the trailing newline goes.
        assertEquals("body { background: url(" + base + "/http/" + ORIGIN + "/assets/img/bg.png) }\n"
                + ".a { background:url(" + base + "/http/cdn.example.com:8443/x.png?v=2#f) }\n"
                + ".b { background: url(" + base + "/http/" + ORIGIN + "/top.png) }\n"
                + ".c { background: url(data:image/png;base64,AAAA) }\n"
                + "a.di-hover { color: red }", css);
        // The fetch must have gone through the outbound-proxy path and carried the fixed desktop
        // browser User-Agent.
        assertTrue("fetched through the outbound proxy with the default user agent: " + REQUESTS,
                REQUESTS.contains("/proxied-proxy/http/" + ORIGIN + "/assets/css/site.css Mozilla/5.0 (Windows NT 6.1; WOW64) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36"));

        // Found URLs are queued after the asset itself, in the order they occur in the file, and
        // the fragment is kept in the queued URL.
        assertEquals("the asset and each URL found in it are pending",
                List.of(proxied(today, "/assets/css/site.css"), proxied(today, "/assets/img/bg.png"),
                        base + "/http/cdn.example.com:8443/x.png?v=2#f", proxied(today, "/top.png")),
                TestSupport.query("select url from #db#.da_asset_pending where websiteid = 276 and numtries = 0 order by id"));
        assertEquals("the stored asset is no longer pending", List.of(proxied(today, "/assets/css/site.css")),
                TestSupport.query("select url from #db#.da_asset_pending where finished = 1"));
        // Link rows use the plain origin URL, and the fragment is dropped from the cdn one. Found
        // assets have an empty proxy hash, a NULL MD5 (shown as -) and size 0 until they are
        // stored.
        assertEquals("the stored file is linked, the found ones wait for theirs",
                List.of("http://" + ORIGIN + "/assets/css/site.css " + hash(today, "/assets/css/site.css") + " "
                                + DigestUtils.md5Hex(css) + " " + file.length(),
                        "http://" + ORIGIN + "/assets/img/bg.png  - 0", "http://" + ORIGIN + "/top.png  - 0",
                        "http://cdn.example.com:8443/x.png?v=2  - 0"),
                TestSupport.query("select concat(url, ' ', proxy_hash, ' ', ifnull(md5_hash, '-'), ' ', filesize) from #db#.da_asset_link "
                        + "where date = ? order by url", today));

        // A second store of the same hash must return the existing file without a new fetch
        // through the proxy.
        REQUESTS.clear();
        assertEquals(file.getAbsoluteFile(), proxy.store(hash(today, "/assets/css/site.css"), TestSupport.WEBSITE, today,
                "http/" + ORIGIN + "/assets/css/site.css").getContent().getAbsoluteFile());
        assertFalse("a stored asset is not fetched again: " + REQUESTS, REQUESTS.stream().anyMatch(r -> r.startsWith("/proxied-proxy/")));
    }

    @Test
    public void identicalContentOfAnotherDayBecomesASymbolicLink() throws Exception {
        // The old copy is stored first so that today's identical content has something to link to.
        File first = store(OLD, "/assets/img/bg.png").getContent();
        store(today, "/assets/img/bg.png");

        File link = new File(proxyDir(today), hash(today, "/assets/img/bg.png") + ".png");
        // Matching content is detected by its MD5, and the later copy becomes a link instead of a
        // second file.
        assertTrue("the second copy is a symbolic link", Files.isSymbolicLink(link.toPath()));
        assertArrayEquals("the link reaches the first file", PNG, Files.readAllBytes(link.toPath()));
        assertEquals(new File(proxyDir(OLD), hash(OLD, "/assets/img/bg.png") + ".png").getAbsoluteFile(), first.getAbsoluteFile());
        assertEquals("only the link is left", List.of(link.getName()), List.of(proxyDir(today).list()));
        // Today's row reuses the old file's proxy hash, with an empty MD5 and size 0; a NULL would
        // make concat return NULL.
        assertEquals(List.of(OLD + " " + hash(OLD, "/assets/img/bg.png") + " " + DigestUtils.md5Hex(PNG) + " 7",
                        today + " " + hash(OLD, "/assets/img/bg.png") + "  0"),
                TestSupport.query("select concat(date, ' ', proxy_hash, ' ', md5_hash, ' ', filesize) from #db#.da_asset_link order by date"));
    }

    @Test
    public void closesItsConnectionForAnAssetNoPageQueued() throws Exception {
        List<Connection> used = new ArrayList<>();
        // Records the connection that getAsset is handed, so the test can check it after store
        // returns.
        AssetLinkDAO links = new AssetLinkDAO(1) {
            @Override
            public AssetLink getAsset(String url, String fileMd5, int websiteId, DBInfo c) throws DaoException {
                used.add(c.getConnection());
                return super.getAsset(url, fileMd5, websiteId, c);
            }
        };
        // The service is built with its collaborators passed in, so the recording DAO is the one
        // it uses.
        proxy = new ProxyService(new AssetPendingDAO(1), links, new AccountService(1), new WebserviceClient());
        // No saveAssets call first, so there is no pending row and no link for this asset.
        proxy.store(hash(today, "/assets/img/bg.png"), TestSupport.WEBSITE, today, "http/" + ORIGIN + "/assets/img/bg.png");
        assertEquals("no link found", List.of(), TestSupport.query("select url from #db#.da_asset_link"));
        // store must close the connection it opened even when no link is found.
        assertTrue("the connection is closed", used.get(0).isClosed());
    }

    @Test
    public void refusesAHashOrDateOutsideTheProxyFolder() throws Exception {
        // The first case escapes through the hash, the second through the date.
        String[][] cases = {{"../../../escaped", today}, {"x", "../../escaped"}};
        for (String[] bad : cases) {
            try {
                proxy.store(bad[0], TestSupport.WEBSITE, bad[1], "http/" + ORIGIN + "/assets/img/bg.png");
                fail("stored under hash " + bad[0] + ", date " + bad[1]);
            } catch (ProxyException e) {
                // The path check fails with IllegalArgumentException, which store wraps as the
                // cause of a ProxyException.
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
            }
        }
        // The check comes before any fetch or write, so the server saw no request and the journeys
        // folder stays empty.
        assertEquals("nothing fetched", List.of(), REQUESTS);
        assertEquals("nothing written", List.of(), List.of(new File(Settings.getJourneysPath()).list()));
    }

    @Test
    public void retentionFixesUnhashedAssetsAndRemovesOldUnreferencedFiles() throws Exception {
        // The old CSS has no newer link and should be deleted; the old image is what today's link
        // points to and should stay.
        File oldCss = store(OLD, "/assets/css/site.css").getContent();
        File oldPng = store(OLD, "/assets/img/bg.png").getContent();
        store(today, "/assets/img/bg.png");
        // A file in the old folder with no link row at all.
        File stray = new File(proxyDir(OLD), "0123456789abcdef.png");
        Files.write(stray.toPath(), PNG);
        // A file the front stored while its link still has no hash
        new MultifilterService(1).saveAssets(new JSONArray().put(proxied(today, "/top.png")), TestSupport.WEBSITE, "da-10011", c);
        File unhashed = new File(proxyDir(today), hash(today, "/top.png") + ".png");
        Files.write(unhashed.toPath(), PNG);

        int[] result;
        try (Connection conn = DBFactory.openConnection(c)) {
            // Uses the first retention element AccountService returns and a connection opened here
            // and closed afterwards.
            result = proxy.retention(new AccountService(1).getRetentionElements().get(0), conn);
        }

        // result[0] counts links that got a hash, result[1] counts deleted files.
        assertEquals("fixed", 1, result[0]);
        assertEquals("cleaned: the stray file and the unreferenced old CSS", 2, result[1]);
        assertFalse(stray.exists());
        assertFalse(oldCss.exists());
        assertTrue("an old file that a newer link uses stays", oldPng.exists());
        assertTrue(unhashed.exists());
        // An MD5 in hex has 32 characters.
        assertEquals("the link of the found file gets its hash and an MD5", List.of(hash(today, "/top.png") + " 32"),
                TestSupport.query("select concat(proxy_hash, ' ', length(md5_hash)) from #db#.da_asset_link where url like '%/top.png' and date = ?", today));
    }
}
