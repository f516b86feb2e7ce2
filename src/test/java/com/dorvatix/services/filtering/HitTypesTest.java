/*
 * Tests how the processor handles html, resource, int and meta hits. Each test builds data-file
 * lines with hit(), runs them through TestSupport.processFiles, then checks database rows, pending
 * files, journey flags and the calls the in-test file server received. Every test runs with the
 * account extra resourceProxy switched on. The static STORED and CALLS maps are shared by the
 * server's handler thread and the test, and are cleared before each test.
 */
package com.dorvatix.services.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.services.processor.DynamicProcessorThread;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The html, resource, int and meta hits, each run in a data file after a page hit
 * through a DynamicProcessorThread (the program's own filter wiring); for the resource hits an
 * in-test HttpServer plays the file server on port 4567.
 */
public class HitTypesTest {

    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Same lid, sid, pvid and page url on every hit, so all hits of a test land on one session and
     * page view.
     */
    private static final String VIEW = "lid=L1&sid=S1&pvid=1700000000000&pu=https%3A%2F%2Fwww.invalid.com%2Fhome";
    /** Files the file server holds, by "website/date/file", with their content. */
    private static final Map<String, String> STORED = new ConcurrentHashMap<>();
    /** Calls the file server received, as "METHOD path". */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Seconds since the epoch; hit() takes it and steps it by one, so each hit gets a later
     * timestamp than the one before.
     */
    private int time = (int) (System.currentTimeMillis() / 1000);

    @Before
    public void setUp() throws Exception {
        // Set before TestSupport.setUp and removed in tearDown, because the map is static and
        // would leak into later tests.
        TestSupport.ACCOUNT_EXTRAS.put("resourceProxy", true);
        TestSupport.setUp();
        // Static collections outlive a test, so they are emptied here.
        STORED.clear();
        CALLS.clear();
    }

    @After
    public void tearDown() {
        TestSupport.ACCOUNT_EXTRAS.remove("resourceProxy");
    }

    @Test
    public void htmlHitStoresTheSnapshotOnceAndSetsItsFlags() throws Exception {
        // The page hit creates the session and page view; the html hit then carries data counter
        // 2.
        TestSupport.processFiles(hit("page", "&pc=1&tc=1&dc=1", null));
        String session = TestSupport.first("select id from #db#.da_session");
        String pageView = TestSupport.first("select id from #db#.da_page_view");
        // Without its file-data row the session counts as unregistered, so the html hit has to
        // create that row.
        TestSupport.execute("delete from #db#.da_session_filedata");

        TestSupport.processFiles(hit("html", "&dc=2&lstyle=1&lb=1&tcanvas=1", "<html><body>snapshot one</body></html>"));
        // The snapshot is stored under pending, the website, the session id and a file named by
        // the page view id.
        File snapshot = new File(Settings.getJourneysFilesPath(), "pending/276/" + session + "/" + pageView);
        assertEquals("<html><body>snapshot one</body></html>", new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8));
        // One control row, whose file column is the page view id and whose status is WAITING.
        assertEquals(List.of(session + "|" + pageView + "|276|" + pageView + "|WAITING"), TestSupport.query(
                "select concat_ws('|', sessionid, pageviewid, websiteid, file, status) from #db#.da_package_creation_control"));
        // 38 is the length of "<html><body>snapshot one</body></html>": 6 + 6 + 12 + 7 + 7. The
        // page hit added nothing.
        assertEquals("credits: the page size grew by the snapshot", "38", TestSupport.first("select pagesize from #db#.da_pageview_metadata"));
        // The mask 4096 | 32 | 2048 picks only these three bits, so other flags on the session do
        // not matter.
        assertEquals("TAINTED_CSS, INCOMPLETE_BASE64_ELEMENT and TAINTED_CANVAS on the session", 4096 | 32 | 2048,
                Integer.parseInt(TestSupport.first("select journeyflags from #db#.da_session")) & (4096 | 32 | 2048));
        // The mask also includes 4096, so this checks TAINTED_CSS is absent from the page view
        // while the other two are set.
        assertEquals("INCOMPLETE_BASE64_ELEMENT and TAINTED_CANVAS on the page view", 32 | 2048,
                Integer.parseInt(TestSupport.first("select journeyflags from #db#.da_page_view")) & (32 | 2048 | 4096));
        assertEquals("an unregistered session gets its file-data row", Settings.getFileServer() + "|276",
                TestSupport.first("select concat_ws('|', fileserver, websiteid) from #db#.da_session_filedata"));

        // The same data counter again (a repeat): no credits, no rewrite; a finished session is
        // reopened for post-processing.
        TestSupport.execute("update #db#.da_session_filedata set postprocessflag = 2");
        // Repeats data counter 2 with longer content. The page size must stay 38, the file must
        // keep "snapshot one", and the finished flag 2 must drop back to 0.
        TestSupport.processFiles(hit("html", "&dc=2", "<html><body>snapshot two, longer</body></html>"));
        assertEquals("38", TestSupport.first("select pagesize from #db#.da_pageview_metadata"));
        assertTrue(new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8).contains("snapshot one"));
        assertEquals("0", TestSupport.first("select postprocessflag from #db#.da_session_filedata"));
    }

    @Test
    public void html413MarksTheJourneyIncompleteInstead() throws Exception {
        // The html body is only the text " 413 Request Entity Too Large" with a leading space; it
        // is taken as a size rejection, not as a snapshot.
        TestSupport.processFiles(hit("page", "&pc=1&tc=1&dc=1", null), hit("html", "&dc=2", " 413 Request Entity Too Large"));
        assertEquals("INCOMPLETE_SIZE on the page view", 64, Integer.parseInt(TestSupport.first("select journeyflags from #db#.da_page_view")) & 64);
        assertEquals("INCOMPLETE_SIZE on the session", 64, Integer.parseInt(TestSupport.first("select journeyflags from #db#.da_session")) & 64);
        // No snapshot is stored, so there is no control row, no page size and no pending folder.
        assertEquals(List.of("0"), TestSupport.query("select count(*) from #db#.da_package_creation_control"));
        assertEquals("no credits", "0", TestSupport.first("select pagesize from #db#.da_pageview_metadata"));
        assertFalse(new File(Settings.getJourneysFilesPath(), "pending").exists());
    }

    @Test
    public void resourceHitIsSentUnlessTheFileServerHasIt() throws Exception {
        // Preset so the server's existence check answers true for known.css.
        STORED.put("276/2025-03-04/known.css", "old");
        HttpServer fileServer = startFileServer();
        try {
            TestSupport.processFiles(hit("page", "&pc=1&tc=1&dc=1", null),
                    hit("resource", "&dc=2&date=2025-03-04&file=site.css", "body{color:red}"),
                    hit("resource", "&dc=3&date=2025-03-04&file=known.css", "body{color:blue}"));
        } finally {
            fileServer.stop(0);
        }
        assertEquals("body{color:red}", STORED.get("276/2025-03-04/site.css"));
        assertEquals("old", STORED.get("276/2025-03-04/known.css"));
        // Each resource is first checked with a GET ending in /1. Only site.css, which the server
        // lacked, is then POSTed.
        assertEquals(List.of("GET /saveResource/276/2025-03-04/site.css/1", "POST /saveResource/276/2025-03-04/site.css",
                "GET /saveResource/276/2025-03-04/known.css/1"), CALLS);
        assertEquals("only the sent file is recorded as split", List.of("276|2025-03-04|site.css"),
                TestSupport.query("select concat_ws('|', websiteid, date, filename) from #db#.da_split_resource"));
        String pageView = TestSupport.first("select id from #db#.da_page_view");
        // Both resources are linked to the page view whether or not they were sent; the order by
        // file puts known.css first.
        assertEquals(List.of(pageView + "|2025-03-04|known.css", pageView + "|2025-03-04|site.css"),
                TestSupport.query("select concat_ws('|', pageviewid, date, file) from #db#.da_pageview_asset order by file"));
        // 31 is "body{color:red}" (15) plus "body{color:blue}" (16): both resources are charged,
        // including the one not sent.
        assertEquals("credits for both", "31", TestSupport.first("select pagesize from #db#.da_pageview_metadata"));
    }

    @Test
    public void intHitsFeedEveryIntegrationInItsFormat() throws Exception {
        // Each int hit names its integration in the int parameter; the multi hit carries one more
        // GlobalMaxer item, with its content as an escaped JSON string. Optimizely is the unknown
        // type.
        TestSupport.processFiles(hit("page", "&pc=1&tc=1&dc=1", null),
                hit("int", "&int=AdobeTarget", "{\"name\":\"Sample-Auto-Target\",\"id\":96180}"),
                hit("int", "&int=GenericIntegration", "{\"name\":\"Variant B\",\"id\":\"77\"}"),
                hit("int", "&int=GlobalMaxer", "{\"n\":\"Test 2\",\"i\":2,\"en\":false}"),
                hit("int", "&int=Maxymiser", "{\"374192&365745\"}"),
                hit("int", "&int=Monetate", "{\"segments\":\"sf-new-customer,,returning\",\"data\":[{\"campaignId\":35508,"
                        + "\"actionId\":108182671,\"actionName\":\"Sticky\"},{\"campaignId\":1,\"actionId\":\"x\"}]}"),
                hit("multi", "&dc=2", "[{\"type\":\"int\",\"offset\":5,\"data\":{\"int\":\"globalmaxer\","
                        + "\"content\":\"{\\\"n\\\":\\\"Test\\\",\\\"i\\\":1}\"}}]"),
                hit("int", "&int=Optimizely", "{\"id\":1}"));
        String pv = TestSupport.first("select id from #db#.da_page_view");
        String s = TestSupport.first("select id from #db#.da_session");
        // Suffix shared by every expected row: page view id, then session id.
        String link = "|" + pv + "|" + s;
        assertEquals(List.of("96180|Sample-Auto-Target" + link), TestSupport.query("select concat_ws('|', v.variation, v.name, p.pageviewid, p.sessionid) "
                + "from #db#.da_adobetarget_variation v join #db#.da_adobetarget_pageview p on p.variationid = v.id"));
        assertEquals(List.of("77|Variant B" + link), TestSupport.query("select concat_ws('|', v.variation, v.name, p.pageviewid, p.sessionid) "
                + "from #db#.da_genericintegration_variation v join #db#.da_genericintegration_pageview p on p.variationid = v.id"));
        // The direct GlobalMaxer hit and the multi item each give a variation; ordering by id puts
        // the multi one (id 1) first.
        assertEquals("the int item of a multi hit too", List.of("1|Test" + link, "2|Test 2" + link), TestSupport.query(
                "select concat_ws('|', v.id, v.name, p.pageviewid, p.sessionid) "
                + "from #db#.da_globalmaxer_variation v join #db#.da_globalmaxer_pageview p on p.variationid = v.id order by 1"));
        // The single Maxymiser value "374192&365745" yields two experiences; ordered as text,
        // 365745 comes first.
        assertEquals(List.of("365745" + link, "374192" + link), TestSupport.query("select concat_ws('|', e.experienceid, p.pageviewid, p.sessionid) "
                + "from #db#.da_maxymiser_experience e join #db#.da_maxymiser_pageview p on p.experienceid = e.id order by 1"));
        // Of the two Monetate data entries, only the one with actionId 108182671 becomes a
        // variation row.
        assertEquals(List.of("108182671" + link), TestSupport.query("select concat_ws('|', v.id, p.pageviewid, p.sessionid) "
                + "from #db#.da_monetate_variation v join #db#.da_monetate_pageview p on p.variationid = v.id"));
        assertTrue(TestSupport.first("select data from #db#.da_monetate_variation").contains("\"actionName\":\"Sticky\""));
        // The segment string is split on commas and the empty part between them is dropped,
        // leaving two segments.
        assertEquals(List.of("returning" + link, "sf-new-customer" + link), TestSupport.query("select concat_ws('|', g.name, p.pageviewid, p.sessionid) "
                + "from #db#.da_monetate_segment g join #db#.da_monetatesegment_pageview p on p.segmentid = g.id order by 1"));

        // The unknown type is not processed: its line waits in a retry file.
        File[] retries = new File(Settings.getDirToProcess()).listFiles((d, n) -> n.startsWith("W"));
        assertEquals(1, retries.length);
        String retry = new String(Files.readAllBytes(retries[0].toPath()), StandardCharsets.UTF_8);
        // The line ending after Optimizely shows the retry file holds that hit's line; the
        // processed Monetate hit is not in it.
        assertTrue(retry, retry.contains("&int=Optimizely\n") && !retry.contains("int=Monetate"));
    }

    @Test
    public void metaHitStoresTheFailedRequest() throws Exception {
        TestSupport.processFiles(hit("page", "&pc=1&tc=1&dc=1", null),
                hit("meta", "&dc=4", "{\"failedReq\":{\"reason\":\"timeout\",\"type\":\"html\",\"size\":\"2048\",\"crossPage\":true}}"));
        // Each failedReq field maps to a column; crossPage true is stored as 1, and storfailed is
        // 0.
        assertEquals(List.of(TestSupport.first("select id from #db#.da_page_view") + "|4|timeout|html|2048|1|0"), TestSupport.query(
                "select concat_ws('|', pageviewid, datacounter, reason, type, size, crosspage, storfailed) from #db#.da_pageview_retry"));
    }

    /**
     * The file server on port 4567: saveResource answers whether it holds a file (GET .../1) and
     * stores what is posted.
     */
    private static HttpServer startFileServer() throws Exception {
        HttpServer fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 4567), 0);
        fileServer.createContext("/saveResource/", exchange -> {
            String[] p = exchange.getRequestURI().getPath().split("/");
            // The path is /saveResource/{website}/{date}/{file}, optionally followed by /1. The
            // key is built from indexes 2 to 4, since index 0 is the empty string before the
            // leading slash.
            String key = p[2] + "/" + p[3] + "/" + p[4];
            byte[] body = exchange.getRequestBody().readAllBytes();
            CALLS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String answer = "true";
            // A path with a segment after the file is the existence check, answering "true" or
            // "false". Any other path stores the body whatever the method and answers "true".
            if (p.length > 5) {
                answer = String.valueOf(STORED.containsKey(key));
            } else {
                STORED.put(key, new String(body, StandardCharsets.UTF_8));
            }
            // The answer is ASCII, so its character count equals the byte count sent.
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        fileServer.start();
        return fileServer;
    }

    private String hit(String type, String params, String post) {
        // The query is the hit type, the shared page view parameters, then the test's own
        // parameters; post is the body, or null for none.
        return TestSupport.hit(time++, "203.0.113.5", UA, "type=" + type + "&" + VIEW + params, post);
    }
}
