package com.dorvatix.services.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.MetricsPageviewDAO;
import com.dorvatix.dao.filtering.entities.MetricsPageview;
import com.dorvatix.dao.stats.WebsiteStatsDAO;
import com.dorvatix.dao.stats.entities.WebsiteStatistics;
import com.dorvatix.dao.stats.entities.WebsiteStatisticsPK;
import com.dorvatix.enums.ProcessorErrors;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * StatsService as its callers use it, built by its own autowiring: page-view metrics and their
 * JSON file, website statistics of processed sessions, the request, retry and discard counters,
 * and the one-hour fallback of WebsiteStatsDAO.getStats.
 */
public class StatsServiceTest {

    private static final String UA = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";

    private AccountInfo account;
    private DBInfo c;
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
        int now = (int) (System.currentTimeMillis() / 1000);
        String q = "type=page&pu=https://vendor-site.example/%s&lid=%s&sid=%s&pvid=%d000&pc=%d&tc=1&dv=3&v=5.1";
        TestSupport.dataFile("P20260310-1000__276__col1-1",
                TestSupport.hit(now - 300, "203.0.113.7", UA, String.format(q, "products", "L1", "S1", now - 300, 1), null)
                + TestSupport.hit(now - 240, "203.0.113.7", UA, String.format(q, "pricing", "L1", "S1", now - 240, 2), null)
                + TestSupport.hit(now - 200, "198.51.100.9", UA, String.format(q, "products", "L2", "S2", now - 200, 1), null));
        TestSupport.processFiles();
        assertEquals("three page views stored", List.of("3"), TestSupport.query("select count(*) from #db#.da_page_view"));
    }

    private void execute(String sql) throws Exception {
        try (Statement st = c.getConnection().createStatement()) {
            st.execute(sql.replace("#db#", "`analytic_data_da-10011`"));
        }
    }

    private static JSONObject metric(File file, String name) throws Exception {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("stats");
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " missing from " + list);
    }

    @Test
    public void metricsAndTheirFileFromStoredPageViews() throws Exception {
        processTwoSessions();
        List<String> pageViews = TestSupport.query("select concat(id, ',', sessionid) from #db#.da_page_view order by id");
        int[] clicks = {2, 6, 4};
        double[] firstClick = {0, 2500, 1500};
        MetricsPageviewDAO dao = new MetricsPageviewDAO(1);
        for (int i = 0; i < 3; i++) {
            String[] ids = pageViews.get(i).split(",");
            MetricsPageview m = new MetricsPageview();
            m.setPageviewid(Long.valueOf(ids[0]));
            m.setSessionid(Long.valueOf(ids[1]));
            m.setClicknumber(clicks[i]);
            m.setFirstclicktime(firstClick[i]);
            dao.save(m, c);
        }

        service.generateMetricStats(TestSupport.WEBSITE, c);

        assertEquals("every metric for devices 0 to 3", List.of("40"), TestSupport.query("select count(*) from #db#.da_metrics_stats"));
        assertEquals("percentiles, median and average of 2, 4, 6 over all devices",
                List.of("2,2,4,6,6,4"), TestSupport.query("select concat_ws(',', lowerfirstvalue, lowersecondvalue, median, upperfirstvalue, "
                        + "uppersecondvalue, average) from #db#.da_metrics_stats where metric = 'clickNumber' and device = 3"));
        assertEquals("the desktop sessions are device 0; no mobile data gives an empty row", List.of("4", "-"),
                TestSupport.query("select coalesce(median, '-') from #db#.da_metrics_stats where metric = 'clickNumber' and device in (0, 1) order by device"));
        assertEquals("only device 3 goes into the latest table", List.of("10"),
                TestSupport.query("select count(*) from #db#.da_metrics_stats_latest where device = 3"));

        File file = new File(Settings.getPythonPath(), "statsFiles/276stats.json");
        assertEquals(4d, metric(file, "clickNumber").getDouble("median"), 0);
        assertEquals("values of 0 are left out", 2500d, metric(file, "firstClickTime").getDouble("median"), 0);
        assertEquals(2000d, metric(file, "firstClickTime").getDouble("average"), 0);

        // A stored row without median gets it back from GetPercentile.
        execute("update #db#.da_metrics_stats set median = null where metric = 'clickNumber' and device = 3");
        service.recalculateMedian(TestSupport.WEBSITE, c);
        assertEquals(List.of("4"), TestSupport.query("select median from #db#.da_metrics_stats where metric = 'clickNumber' and device = 3 and date = curdate()"));

        assertTrue(file.delete());
        service.generateStatsFiles(TestSupport.WEBSITE, c);
        assertEquals("the file is rebuilt from the latest rows", 6d, metric(file, "clickNumber").getDouble("upperSecondValue"), 0);
    }

    @Test
    public void websiteStatisticsFromProcessedSessions() throws Exception {
        processTwoSessions();
        // What post-processing does when it closes the sessions.
        execute("update #db#.da_session set status = 2, journeyflags = 1");
        execute("update #db#.da_session_filedata set closingtime = UNIX_TIMESTAMP() - 60, gzipsize = 300, rawsize = 900");

        service.saveStats(account.getAccountNumber(), TestSupport.WEBSITE, true, c, stats);

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR, -1);
        assertEquals("one row for the previous hour", List.of(hourAgo.get(Calendar.HOUR_OF_DAY) + ""),
                TestSupport.query("select hour from server_stats.website_stats where account = 'da-10011' and websiteId = 276"));
        assertEquals("sessions, page views, unique pages, playable share, first day of collection", List.of("2,3,2,1,1"),
                TestSupport.query("select concat_ws(',', totalSessions, totalPageviews, uniquePages, isPlayable, collectionPeriod) from server_stats.website_stats"));

        List<WebsiteStatistics> lastDays = service.getStats(stats);
        assertEquals(1, lastDays.size());
        assertEquals(276, lastDays.get(0).getWebsiteStatisticsPK().getWebsiteId());
        assertEquals(Long.valueOf(2), lastDays.get(0).getTotalSessions());
        // Two days back, so a row dated yesterday (the previous hour, just after midnight) counts.
        int dayAgo = (int) (System.currentTimeMillis() / 1000) - 2 * 86400;
        assertEquals(Long.valueOf(3), service.getStats(dayAgo, stats).get(0).getTotalPageviews());
        assertEquals("the account's websites only", Long.valueOf(3),
                service.getStats(dayAgo, account.getAccountId(), stats).get(0).getTotalPageviews());
    }

    @Test
    public void requestCountersResetAfterSave() throws Exception {
        Map<String, Integer> processed = new HashMap<>();
        Map<String, Integer> discarded = new HashMap<>();
        for (String type : StatsService.REQUEST_TYPES) {
            processed.put(type, 0);
            discarded.put(type, 0);
        }
        processed.put("page", 3);
        discarded.put("page", 1);
        processed.put("click", 2);
        service.saveRequestStats(TestSupport.WEBSITE, processed, discarded, stats);
        assertTrue("the counters are zeroed", processed.values().stream().allMatch(v -> v == 0) && discarded.get("page") == 0);
        processed.put("page", 1);
        service.saveRequestStats(TestSupport.WEBSITE, processed, discarded, stats);
        assertEquals("only counts made since the last save are added; no row for types without counts", List.of("click 2/0", "page 4/1"),
                TestSupport.query("select concat(type, ' ', processed, '/', discarded) from server_stats.request_stats order by type"));

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR, -1);
        execute(String.format("insert into server_stats.request_stats values ('%tF', %d, 276, 'page', 7, 2)", hourAgo, hourAgo.get(Calendar.HOUR_OF_DAY)));
        assertEquals("the total of the previous hour", 9, service.getTotalRequestNumber(stats));

        Map<String, Integer> retries = new HashMap<>(Map.of("R1", 2, "R2", 0));
        service.saveRetryStats("col1", retries, stats);
        assertEquals(Integer.valueOf(0), retries.get("R1"));
        assertEquals(1, service.getRetryStats(stats).size());
        assertEquals(2, service.getRetryStats(stats).get(0).getCount());

        service.saveDiscardedReason(TestSupport.WEBSITE, ProcessorErrors.WRONG_DATA_VERSION, "page", stats);
        service.saveDiscardedReason(TestSupport.WEBSITE, ProcessorErrors.WRONG_DATA_VERSION, "page", stats);
        assertEquals(List.of("WRONG_DATA_VERSION 2"), TestSupport.query("select concat(reason, ' ', count) from server_stats.discarded_reasons"));
    }

    private void saveStatsRow(WebsiteStatsDAO dao, Calendar at, double mark) throws Exception {
        WebsiteStatistics row = new WebsiteStatistics();
        WebsiteStatisticsPK pk = new WebsiteStatisticsPK();
        pk.setAccount("da-10011");
        pk.setWebsiteId(TestSupport.WEBSITE);
        pk.setDate(at.getTime());
        pk.setHour(at.get(Calendar.HOUR_OF_DAY));
        row.setWebsiteStatisticsPK(pk);
        row.setCollectionPeriod(mark);
        dao.saveOrUpdateEntity(row, null, stats);
    }

    @Test
    public void getStatsFallsBackToTheHourBefore() throws Exception {
        WebsiteStatsDAO dao = new WebsiteStatsDAO(1);
        // Generated at 00:30: the previous hour is 23 of the day before, then 22.
        Calendar generation = new GregorianCalendar(2026, Calendar.MARCH, 10, 0, 30);
        saveStatsRow(dao, new GregorianCalendar(2026, Calendar.MARCH, 9, 21, 0), 21);
        assertTrue("three hours back is not read", dao.getStats(generation.getTime(), stats).isEmpty());
        saveStatsRow(dao, new GregorianCalendar(2026, Calendar.MARCH, 9, 22, 0), 22);
        assertEquals(22d, dao.getStats(generation.getTime(), stats).get(0).getCollectionPeriod(), 0);
        saveStatsRow(dao, new GregorianCalendar(2026, Calendar.MARCH, 9, 23, 0), 23);
        List<WebsiteStatistics> rows = dao.getStats(generation.getTime(), stats);
        assertEquals("the previous hour wins when it has rows", 1, rows.size());
        assertEquals(23d, rows.get(0).getCollectionPeriod(), 0);
    }
}
