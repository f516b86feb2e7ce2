/*
 * Feeds hits straight into one FilterService, with a DataFile made from an empty file, as
 * DynamicProcessorThread would. Each test then checks the ProcessorData state (processed flag,
 * error, retries) and the rows written. setUp creates the page view with a page hit, and every
 * multi hit reuses its sid, pvid and url with its own data counter dc. The items test uses
 * check(), so every failing check is reported together rather than stopping at the first.
 */
package com.dorvatix.services.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.enums.ProcessorErrors;

import java.io.File;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/**
 * Multi hits (type=multi) through FilterService as DynamicProcessorThread builds it: a page hit
 * makes the page view, then multi hits of the same sid/pvid store their items. The httperror item
 * comes after perf and scrollinfo, whose timings it must leave in place.
 */
public class MultiFilterTest {

    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/115.0";
    private static final String IP = "203.0.113.7";
    /**
     * Seconds; hits in the tests add small offsets so each one is later than the page hit.
     */
    private static final int TIME = 1700000000;
    private static final String PAGE = "type=page&pu=http%3A%2F%2Fwww.invalid.com%2Fshop%2Fcart&lid=L1&sid=S1&pvid=1700000000123&pc=1&tc=1&dc=1";
    /**
     * Has no dc; each test appends its own data counter.
     */
    private static final String MULTI = "type=multi&pu=http%3A%2F%2Fwww.invalid.com%2Fshop%2Fcart&lid=L1&sid=S1&pvid=1700000000123";

    @Rule
    public ErrorCollector errors = new ErrorCollector();
    private AccountInfo account;
    private DBInfo c;
    private FilterService filterService;
    private DataFile dataFile;

    @Before
    public void setUp() throws Exception {
        account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
        filterService = new FilterService(1);
        File f = TestSupport.dataFile("P20231114-2213__276__vm-1", "");
        // The DataFile is shared by every hit of a test; the patch item's data is buffered in it.
        dataFile = new DataFile(f, 1, false, f.getName());
        ProcessorData page = hit(TIME, PAGE, null);
        assertTrue("the page hit makes the page view", page.isProcessed());
    }

    private ProcessorData hit(int time, String query, String post) {
        // TestSupport.hit gives data-file text; only its first line becomes the ProcessorData, and
        // the body is set separately.
        ProcessorData data = new ProcessorData(TestSupport.hit(time, IP, UA, query, post).split("\n")[0]);
        data.setPostData(post);
        filterService.processData(data, account, TestSupport.WEBSITE, dataFile, c);
        return data;
    }

    private static String item(String type, int offset, String data) {
        // The data is inserted as raw JSON, not quoted, so callers pass an object literal.
        return "{\"type\":\"" + type + "\",\"offset\":" + offset + ",\"data\":" + data + "}";
    }

    private void check(String message, String expected, String actual) {
        errors.checkThat(message, actual, CoreMatchers.equalTo(expected));
    }

    @Test
    public void storesTheItemsOfOneMultiHit() throws Exception {
        TestSupport.execute("INSERT INTO #db#.da_custom_dimension (websiteid, name, scope, type, slot, choicelist) VALUES "
                + "(276, 'plan', 'session', 'choice', 1, 'gold,silver'), (276, 'member', 'visitor', 'boolean', 2, ''), (276, 'step', 'pageview', 'number', 3, '')");
        TestSupport.execute("INSERT INTO #db#.da_goal_type (websiteid, name, status) VALUES (276, 'Purchase', 0)");
        // A form with a visible email field and a hidden token field; both must be stored as
        // elements.
        String form = "{\"s\":\"form#checkout\",\"n\":\"Checkout\",\"e\":[{\"s\":\"#email\",\"t\":\"email\",\"ti\":\"E-mail\",\"na\":\"email\",\"di\":\"\"},"
                + "{\"s\":\"#token\",\"t\":\"hidden\",\"ti\":\"\",\"na\":\"token\",\"di\":\"\"}]}";
        String post = "[" + String.join(",",
                item("perf", 1, "{\"conn\":120,\"down\":80,\"rend\":300,\"fire\":900}"),
                item("resperf", 2, "{\"resources\":[{\"name\":\"http://www.invalid.com/app.js\",\"type\":\"script\",\"startTime\":12.5,\"duration\":40}]}"),
                item("form", 3, "{\"meta\":[" + form + "]}"),
                item("form", 4, "{\"view\":[{\"s\":\"form#checkout\",\"ti\":5000,\"su\":1,\"er\":1,\"e\":[{\"s\":\"#email\",\"t\":\"email\",\"ti\":3000,"
                        + "\"er\":1,\"de\":200,\"in\":4,\"ch\":1,\"co\":1,\"erStr\":\"Invalid e-mail\"}]}]}"),
                item("click", 5, "{\"ceid\":\"#buy\",\"clx\":100,\"cly\":200,\"clt\":1500}"),
                item("patch", 6, "{\"content\":\"<p>patched</p>\"}"),
                item("scrollinfo", 7, "{\"scroll\":{\"0,10\":1200},\"hover\":{\"10,20\":700,\"30,40,#menu\":300},\"ft\":4000}"),
                item("applicationerror", 8, "{\"error\":\"Checkout service unavailable\"}"),
                item("customdimension", 9, "{\"plan\":\"gold\",\"member\":\"YES\",\"step\":\"3\"}"),
                item("error", 10, "{\"error\":\"TypeError: x is undefined\",\"errorUrl\":\"http://www.invalid.com/app.js\",\"line\":12,\"column\":5}"),
                item("goal", 11, "{\"conid\":\"Purchase\",\"conp\":\"http://www.invalid.com/shop/cart\",\"conc\":\"EUR\",\"conv\":\"49.90\"}"),
                item("httperror", 12, "{\"error\":404}"),
                item("leadinfo", 13, "{\"comn\":\"Example Widgets Ltd\",\"uid\":\"user-17\"}"),
                item("leadscore", 14, "{\"score\":15}"),
                item("apicall", 15, "{\"api\":\"setUser\"}")) + "]";
        ProcessorData multi = hit(TIME + 5, MULTI + "&dc=2", post);
        assertTrue("multi hit processed, error " + multi.getError(), multi.isProcessed());
        // No retries means no item of the hit failed.
        assertNull(multi.getRetries());

        String pv = TestSupport.first("select id from #db#.da_page_view");
        check("perf timings", "120,80,300,900", TestSupport.first("select concat_ws(',', conntime, downtime, rendtime, firetime) from #db#.da_page_view"));
        check("resource and its timing", "script|12.5|40", TestSupport.first("select concat_ws('|', r.type, v.startTime, v.duration) from #db#.da_resource r join #db#.da_resource_view v on v.resourceid = r.id"));
        check("form and its elements, the hidden one too", "Checkout|2", TestSupport.first("select concat_ws('|', f.title, count(e.id)) from #db#.da_form f join #db#.da_formelement e on e.formid = f.id"));
        check("form view", "5000|1|1", TestSupport.first("select concat_ws('|', timespent, completed, errors) from #db#.da_form_view"));
        check("form element view", "3000|1|200|4|1|1", TestSupport.first("select concat_ws('|', timespent, errors, delay, interactions, changed, completed) from #db#.da_formelement_view"));
        check("form error", "Invalid e-mail", TestSupport.first("select e.error from #db#.da_form_error e join #db#.da_form_error_view v on v.formerrorid = e.id"));
        check("click with its element", "100|200|1500|#buy", TestSupport.first("select concat_ws('|', c.clx, c.cly, c.clt, e.elementkey) from #db#.da_clickinfo c join #db#.da_element e on e.id = c.elementid"));
        check("patch buffered", "<p>patched</p>", dataFile.getPatchData().get(pv));
        check("scroll", "1", TestSupport.first("select count(*) from #db#.da_scroll_view"));
        // The 700 hover passes the minimum and the 300 one is kept because its key names an
        // element, giving two rows.
        check("hover: 700 kept, 300 kept for its element key", "2", TestSupport.first("select count(*) from #db#.da_hover_view"));
        // The ft value of 4000 is added to both the session's and the page view's focus time.
        check("focus time", "4000|4000", TestSupport.first("select concat_ws('|', s.focustime, p.focustime) from #db#.da_session s join #db#.da_page_view p on p.sessionid = s.id"));
        check("application error", "Checkout service unavailable", TestSupport.first("select e.error from #db#.da_application_error e join #db#.da_application_error_view v on v.applicationerrorid = e.id"));
        // "gold" is stored as given, member "YES" as 1, and step "3" as 3.
        check("dimensions", "gold|1|3", TestSupport.first("select concat_ws('|', s.value, l.value, p.value) from #db#.da_session_dimension_link s, #db#.da_lead_dimension_link l, #db#.da_pageview_dimension_link p"));
        check("script error and session flag", "TypeError: x is undefined|1", TestSupport.first("select concat_ws('|', e.error, s.haserror) from #db#.da_error e join #db#.da_error_view v on v.errorid = e.id, #db#.da_session s"));
        check("goal", pv + "|49.9|EUR", TestSupport.first("select concat_ws('|', pageviewid, value, currency) from #db#.da_goal"));
        check("http error", "404", TestSupport.first("select httperror from #db#.da_page_view"));
        check("lead info and score", "user-17|Example Widgets Ltd|15", TestSupport.first("select concat_ws('|', l.userid, c.name, l.score) from #db#.da_lead l join #db#.da_classification c on c.id = l.company"));
        check("api call", "setUser", TestSupport.first("select api from #db#.da_api_call"));
        // Data counter 1 from the page hit and 2 from this hit; the page size charged is the full
        // post length.
        check("data counters and charged size", "1,2|" + post.length(), TestSupport.first("select concat_ws('|', datacounters, pagesize) from #db#.da_pageview_metadata"));

        ProcessorData noCurrency = hit(TIME + 6, MULTI + "&dc=3", "[" + item("goal", 16, "{\"conid\":\"Purchase\",\"conp\":\"http://www.invalid.com/shop/cart\",\"conv\":5}") + "]");
        // With no conc, the row still stores value 5; the trailing "|" shows an empty currency.
        check("a goal without currency", "true|5|", noCurrency.isProcessed() + "|" + TestSupport.first("select concat_ws('|', value, currency) from #db#.da_goal where value = 5"));
    }

    @Test
    public void rejectsRepeatedCounterEmptyAndMalformedPostData() throws Exception {
        String api = "[" + item("apicall", 1, "{\"api\":\"a\"}") + "]";
        assertTrue(hit(TIME + 1, MULTI + "&dc=2", api).isProcessed());
        // A repeated data counter is marked DUPLICATED but counted as processed, so it is not
        // retried.
        ProcessorData again = hit(TIME + 2, MULTI + "&dc=2", api);
        assertEquals("same data counter", ProcessorErrors.DUPLICATED, again.getError());
        assertTrue("claimed", again.isProcessed());
        // An empty body is also claimed as processed, with EMPTY_POST_DATA.
        ProcessorData empty = hit(TIME + 3, MULTI + "&dc=3", null);
        assertEquals(ProcessorErrors.EMPTY_POST_DATA, empty.getError());
        assertTrue("claimed", empty.isProcessed());
        String broken = "[{\"type\":\"apicall\",";
        ProcessorData malformed = hit(TIME + 4, MULTI + "&dc=4", broken);
        assertEquals(ProcessorErrors.MALFORMED_JSON, malformed.getError());
        // Malformed JSON is not marked processed.
        assertFalse(malformed.isProcessed());
        // An unknown pvid has no page view, so the hit gets NO_PV and stays unprocessed.
        ProcessorData noPageView = hit(TIME + 5, MULTI.replace("pvid=1700000000123", "pvid=1700000000999") + "&dc=1", api);
        assertEquals(ProcessorErrors.NO_PV, noPageView.getError());
        assertFalse(noPageView.isProcessed());
        assertEquals("one api call", List.of("1"), TestSupport.query("select count(*) from #db#.da_api_call"));
        // Only the first api body and the broken body add to the page size; the repeat and the
        // empty body add nothing.
        assertEquals("the malformed body is charged too, the repeated one not", List.of("" + (api.length() + broken.length())),
                TestSupport.query("select pagesize from #db#.da_pageview_metadata"));
    }

    @Test
    public void failingItemsBecomeRetryData() throws Exception {
        // A form view for #search, which no form meta item ever described.
        String view = item("form", 1, "{\"view\":[{\"s\":\"#search\",\"ti\":700,\"su\":0,\"er\":0,\"e\":[{\"s\":\"#q\",\"t\":\"text\",\"ti\":700,"
                + "\"er\":0,\"de\":0,\"in\":1,\"ch\":1,\"co\":0}]}]}");
        // A goal whose page does not match this page view's url.
        String goal = item("goal", 3, "{\"conid\":\"Purchase\",\"conp\":\"http://www.invalid.com/nowhere\",\"conc\":\"\",\"conv\":0}");
        ProcessorData multi = hit(TIME + 1, MULTI + "&dc=2", "[" + view + "," + item("apicall", 2, "{\"api\":\"a\"}") + "," + goal + "]");
        assertTrue(multi.isProcessed());
        // The hit counts as processed but reports FORM_NOT_FOUND. Its retries hold the data of the
        // two failed items in order; the api call between them is stored anyway.
        assertEquals(ProcessorErrors.FORM_NOT_FOUND, multi.getError());
        JSONArray retries = new JSONArray(multi.getRetries());
        assertTrue("the data of the unknown form and the unplaced goal", retries.getJSONObject(0).has("view") && retries.getJSONObject(1).has("conid"));
        assertEquals("the api call is stored", List.of("1"), TestSupport.query("select count(*) from #db#.da_api_call"));
    }

    @Test
    public void boundsOfPerfTimingsAndHoverTimes() throws Exception {
        String post = "[" + String.join(",",
                item("perf", 1, "{\"conn\":100,\"down\":100,\"rend\":100,\"fire\":100}"),
                item("perf", 2, "{\"conn\":-5,\"down\":600001,\"rend\":600000,\"fire\":0}"),
                item("scrollinfo", 3, "{\"hover\":{\"1,2\":499,\"3,4\":500,\"5,6,#el\":1,\"7,8\":86400000,\"9,10,#x\":0},\"ft\":86400001}")) + "]";
        assertTrue(hit(TIME + 1, MULTI + "&dc=2", post).isProcessed());
        assertEquals("out of range timings are stored as 0", List.of("0,0,600000,0"),
                TestSupport.query("select concat_ws(',', conntime, downtime, rendtime, firetime) from #db#.da_page_view"));
        // Ordered as text on keypart0, so "3" sorts before "5".
        assertEquals("hovers of 500 and more, or above 0 on an element", List.of("3,4,500", "5,6,1"),
                TestSupport.query("select concat_ws(',', keypart0, keypart1, hovertime) from #db#.da_hover_view order by keypart0"));
        // ft 86400001 leaves the session's focus time at 0.
        assertEquals("an out of range focus time adds nothing", List.of("0"), TestSupport.query("select focustime from #db#.da_session"));
    }
}
