/*
 * Exercises StatsService on page views and sessions that TestSupport.processFiles produces for
 * website 276, with a second DBInfo pointing at the server_stats database for the website and
 * request statistics tables. The metric test seeds da_metrics_pageview and generates per-device
 * rows and the website's JSON stats file. It then clears a median to check recalculateMedian, and
 * deletes the file to check generateStatsFiles. The statistics test marks the sessions as
 * post-processing would before saveStats, then reads them back through the three getStats
 * variants. The counter test shows saveRequestStats adding to the stored counts and then zeroing
 * the caller's maps.
 */
package com.dorvatix.services.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.stats.entities.WebsiteStatistics;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * StatsService as its callers use it, built by its own autowiring: page-view metrics and their
 * JSON file, website statistics of processed sessions and the request counters.
 */
public class StatsServiceTest {

    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";

    private AccountInfo account;
    private DBInfo c;
    /**
     * A separate connection description for the server_stats database, where website and request
     * statistics are stored.
     */
    private DBInfo stats;
    private StatsService service;

    @Before
    public void setUp() throws Exception {
        account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
        stats = new DBInfo();
        stats.setDaAccount("server_stats");
        stats.setThreadId(1);
        service = new StatsService(1);
    }

    /** Processes a data file with two sessions: /products and /pricing, then /products. */
    private void processTwoSessions() throws Exception {
        // S1 is two pages from one address and S2 one page from another, giving 2 sessions, 3 page
        // views and 2 unique pages.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The pvid is the hit's second with 000 appended; v carries the script version 5.1 that
        // the statistics test reads back.
        String q = "type=page&pu=https://vendor-site.example/%s&lid=%s&sid=%s&pvid=%d000&pc=%d&tc=1&dv=3&v=5.1";
        TestSupport.processFiles(TestSupport.hit(now - 300, "203.0.113.7", UA, String.format(q, "products", "L1", "S1", now - 300, 1), null),
                TestSupport.hit(now - 240, "203.0.113.7", UA, String.format(q, "pricing", "L1", "S1", now - 240, 2), null),
                TestSupport.hit(now - 200, "198.51.100.9", UA, String.format(q, "products", "L2", "S2", now - 200, 1), null));
        assertEquals("three page views stored", List.of("3"), TestSupport.query("select count(*) from #db#.da_page_view"));
    }

    private static JSONObject metric(File file, String name) throws Exception {
        // The file holds a stats array of objects, each with a name and its values.
        JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("stats");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i);
            }
        }
        // Fails the test, naming the missing metric and showing the whole array.
        throw new AssertionError(name + " missing from " + list);
    }

    @Test
    public void metricsAndTheirFileFromStoredPageViews() throws Exception {
        processTwoSessions();
        // Clicks 2, 6, 4 and first clicks 0, 2500, 1500 on the three page views, as the collector stores them.
        TestSupport.execute("insert into #db#.da_metrics_pageview (pageviewid, sessionid, clicknumber, firstclicktime) select id, sessionid, "
                + "elt(row_number() over (order by id), 2, 6, 4), elt(row_number() over (order by id), 0, 2500, 1500) from #db#.da_page_view");

        service.generateMetricStats(TestSupport.WEBSITE, c);

        // 40 rows are 10 metrics for each of 4 devices, matching the 10 latest rows for device 3
        // below.
        assertEquals("every metric for devices 0 to 3", List.of("40"), TestSupport.query("select count(*) from #db#.da_metrics_stats"));
        // Sorted clicks 2, 4, 6 give lower values 2 and 2, median 4, upper values 6 and 6, and
        // average 12 / 3 = 4.
        assertEquals("percentiles, median and average of 2, 4, 6 over all devices",
                List.of("2,2,4,6,6,4"), TestSupport.query("select concat_ws(',', lowerfirstvalue, lowersecondvalue, median, upperfirstvalue, "
                        + "uppersecondvalue, average) from #db#.da_metrics_stats where metric = 'clickNumber' and device = 3"));
        // Device 1 has no page views, so its row exists with a NULL median.
        assertEquals("the desktop sessions are device 0; no mobile data gives an empty row", List.of("4", "-"),
                TestSupport.query("select coalesce(median, '-') from #db#.da_metrics_stats where metric = 'clickNumber' and device in (0, 1) order by device"));
        assertEquals("only device 3 goes into the latest table", List.of("10"),
                TestSupport.query("select count(*) from #db#.da_metrics_stats_latest where device = 3"));

        // The file is named after the website id, under the python path's statsFiles folder.
        File file = new File(Settings.getPythonPath(), "statsFiles/276stats.json");
        assertEquals(4d, metric(file, "clickNumber").getDouble("median"), 0);
        // With 0 dropped the values are 1500 and 2500; the median comes out as 2500 and the
        // average as (1500 + 2500) / 2 = 2000.
        assertEquals("values of 0 are left out", 2500d, metric(file, "firstClickTime").getDouble("median"), 0);
        assertEquals(2000d, metric(file, "firstClickTime").getDouble("average"), 0);

        // A stored row without median gets it back from GetPercentile.
        TestSupport.execute("update #db#.da_metrics_stats set median = null where metric = 'clickNumber' and device = 3");
        service.recalculateMedian(TestSupport.WEBSITE, c);
        assertEquals(List.of("4"), TestSupport.query("select median from #db#.da_metrics_stats where metric = 'clickNumber' and device = 3 and date = curdate()"));

        // Deleting the file first proves it is written again rather than left from before.
        assertTrue(file.delete());
        service.generateStatsFiles(TestSupport.WEBSITE, c);
        assertEquals("the file is rebuilt from the latest rows", 6d, metric(file, "clickNumber").getDouble("upperSecondValue"), 0);
    }

    @Test
    public void websiteStatisticsFromProcessedSessions() throws Exception {
        processTwoSessions();
        // What post-processing does when it closes the sessions.
        TestSupport.execute("update #db#.da_session set status = 2, journeyflags = 1");
        // Closing time 60 s ago places the sessions in the previous hour.
        TestSupport.execute("update #db#.da_session_filedata set closingtime = UNIX_TIMESTAMP() - 60, gzipsize = 300, rawsize = 900");
        // Sessions of another website and of an earlier hour, left out of the script version share.
        TestSupport.execute("insert into #db#.da_session_filedata (id, websiteid, closingtime) values (9001, 277, UNIX_TIMESTAMP() - 60), (9002, 276, UNIX_TIMESTAMP() - 5000)");

        // Rows are written for the previous hour through the stats connection.
        service.saveStats(account.getAccountNumber(), TestSupport.WEBSITE, true, c, stats);

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR, -1);
        // Expects the hour one hour before now, which wraps to 23 just after midnight.
        assertEquals("one row for the previous hour", List.of(hourAgo.get(Calendar.HOUR_OF_DAY) + ""),
                TestSupport.query("select hour from server_stats.website_stats where account = 'da-10011' and websiteId = 276"));
        // Two sessions, three page views, two unique pages, playable share 1 and collection period
        // 1.
        assertEquals("sessions, page views, unique pages, playable share, first day of collection", List.of("2,3,2,1,1"),
                TestSupport.query("select concat_ws(',', totalSessions, totalPageviews, uniquePages, isPlayable, collectionPeriod) from server_stats.website_stats"));
        // Rows of website 277 and of the earlier hour must not lower the value below 1.
        assertEquals("both sessions of the hour on script 5.1", List.of("1"), TestSupport.query("select scriptVersion from server_stats.website_stats"));

        List<WebsiteStatistics> lastDays = service.getStats(stats);
        assertEquals(1, lastDays.size());
        assertEquals(276, lastDays.get(0).getWebsiteStatisticsPK().getWebsiteId());
        assertEquals(Long.valueOf(2), lastDays.get(0).getTotalSessions());
        // Two days back, so a row dated yesterday (the previous hour, just after midnight) counts.
        int dayAgo = (int) (System.currentTimeMillis() / 1000) - 2 * 86400;
        // 86400 s per day.
        assertEquals(Long.valueOf(3), service.getStats(dayAgo, stats).get(0).getTotalPageviews());
        assertEquals("the account's websites only", Long.valueOf(3),
                service.getStats(dayAgo, account.getAccountId(), stats).get(0).getTotalPageviews());
    }

    @Test
    public void requestCountersResetAfterSave() throws Exception {
        Map<String, Integer> processed = new HashMap<>();
        Map<String, Integer> discarded = new HashMap<>();
        // Every request type starts at 0, so both maps hold a key for each type.
        for (String type : StatsService.REQUEST_TYPES) {
            processed.put(type, 0);
            discarded.put(type, 0);
        }
        processed.put("page", 3);
        discarded.put("page", 1);
        processed.put("click", 2);
        service.saveRequestStats(TestSupport.WEBSITE, processed, discarded, stats);
        // Both maps must be zeroed in place after the save.
        assertTrue("the counters are zeroed", processed.values().stream().allMatch(v -> v == 0) && discarded.get("page") == 0);
        processed.put("page", 1);
        // The second save adds only the new page count of 1, giving 3 + 1 = 4 processed, while
        // discarded stays 1.
        service.saveRequestStats(TestSupport.WEBSITE, processed, discarded, stats);
        assertEquals("only counts made since the last save are added; no row for types without counts", List.of("click 2/0", "page 4/1"),
                TestSupport.query("select concat(type, ' ', processed, '/', discarded) from server_stats.request_stats order by type"));

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR, -1);
        // Columns are date, hour, website, type, processed and discarded.
        TestSupport.execute("insert into server_stats.request_stats values (?, ?, 276, 'page', 7, 2)", new java.sql.Date(hourAgo.getTimeInMillis()),
                hourAgo.get(Calendar.HOUR_OF_DAY));
        // 7 + 2 = 9: the previous hour's processed and discarded counts are added, and the current
        // hour's rows are not counted.
        assertEquals("the total of the previous hour", 9, service.getTotalRequestNumber(stats));
    }
}
