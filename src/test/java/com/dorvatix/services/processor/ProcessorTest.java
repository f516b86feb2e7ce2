package com.dorvatix.services.processor;

import static com.dorvatix.TestSupport.dataFile;
import static com.dorvatix.TestSupport.hit;
import static com.dorvatix.TestSupport.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Collected data files through DynamicProcessorThread, fed as ProcessorControllerThread feeds it
 * (FileTransferService.getFilesForNextExecution): where each line goes, the rows and stats
 * written, and the routing of retries, blocked IPs, wrong data versions and unknown websites.
 */
public class ProcessorTest {

    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final String PU = "&pu=https%3A%2F%2Fwww.invalid.com%2Fpricing&dv=1";
    private static final String PERF = "[{\"type\":\"perf\",\"offset\":0,\"data\":{\"conn\":10,\"down\":20,\"rend\":30,\"fire\":40}}]";

    private int ts;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // even, so hits of one session at ts share the page filter's two-second bucket
        ts = (int) (System.currentTimeMillis() / 2000) * 2;
    }

    @Test
    public void dataFileLinesGoToDoneErrorOrNowhere() throws Exception {
        String page = hit(ts, "203.0.113.7", UA + " Señal/2.1", "type=page" + PU + "&lid=LE1&sid=SE1&pvid=" + ts + "000-1&pc=1&tc=1&dc=1&retryCode=net", null);
        String multi = hit(ts, "203.0.113.7", UA, "type=multi" + PU + "&lid=LE1&sid=SE1&pvid=" + ts + "000-1&dc=2", PERF);
        String malformed = hit(ts, "203.0.113.7", UA, "type=multi" + PU + "&lid=LE1&sid=SE1&pvid=" + ts + "000-1&dc=3", "[{\"type\":\"perf\"");
        String zero = hit(0, "203.0.113.7", UA, "type=page" + PU + "&lid=LE1&sid=SE1&pvid=" + ts + "000-2&pc=2&tc=1", null);
        dataFile("P20260101-1200__276__coll-1", page + multi + malformed + zero);

        DynamicProcessorThread t = TestSupport.processFiles();

        assertArrayEquals("picked up, renamed and removed", new String[0], new File(Settings.getDirToProcess()).list());
        List<String> done = lines(only(Settings.getDirDone()));
        assertEquals("the page hit and the multi hit with its post data are done", (page + multi).trim(), String.join("\n", done));
        List<String> error = lines(only(Settings.getDirCannotProcess() + "/276/json-format"));
        assertEquals("the malformed multi hit", malformed.trim(), String.join("\n", error.subList(0, 2)));
        assertEquals("nothing else under cannot-process", 1, new File(Settings.getDirCannotProcess(), "276").list().length);

        assertEquals("the timestamp-0 line wrote no page view", List.of("1"), query("select count(*) from #db#.da_page_view"));
        assertEquals("the first count is saved at once", List.of("276|page|1|0"),
                query("select concat_ws('|', websiteid, type, processed, discarded) from server_stats.request_stats"));
        assertEquals(List.of("coll|net|1"), query("select concat_ws('|', collectionServer, retryCode, count) from server_stats.retry_stats"));
        assertEquals("the file's retry is counted once, not again for the next processed line", Integer.valueOf(0),
                t.retriesRequests.get("coll").get("net"));
    }

    @Test
    public void filesRoutedByRetriesBlockedIpDataVersionAndWebsite() throws Exception {
        String noPageView = hit(ts, "203.0.113.7", UA, "type=multi" + PU + "&lid=LR1&sid=SR1&pvid=" + ts + "000-9", PERF);
        dataFile("P20260101-1200__276__coll-1", noPageView);
        dataFile("P20260101-1200__276__coll-2.2", noPageView);
        dataFile("P20260101-1200__276__coll-3.3", noPageView);
        dataFile("P20260101-1200__999__coll-4", noPageView);
        TestSupport.execute("insert into #db#.da_block_ip (ip) values ('198.51.100.9')");
        dataFile("P20260101-1200__276__coll-5", hit(ts, "198.51.100.9", UA, "type=multi" + PU + "&lid=LB1&sid=SB1&pvid=" + ts + "001-1", PERF));
        dataFile("P20260101-1200__276__coll-6", hit(ts, "203.0.113.8", UA, "type=multi" + PU.replace("dv=1", "dv=-1") + "&lid=LW1&sid=SW1&pvid=" + ts + "000-1", PERF));

        TestSupport.processFiles();

        String[] waiting = new File(Settings.getDirToProcess()).list();
        assertEquals("only the first attempt comes back", 1, waiting.length);
        assertTrue(waiting[0], waiting[0].matches("W\\d{8}-\\d{4}__276__TID1_\\d+\\.1"));
        assertTrue("re-encoded for the retry", Files.readString(new File(Settings.getDirToProcess(), waiting[0]).toPath()).contains("\nDIB64;"));
        assertEquals("the last attempt and the file past the limit", 2, count("276/retry-timeout"));
        assertEquals(1, count("999/out-of-credit"));
        assertEquals(1, count("276/blocked-ip"));
        assertEquals(1, count("276/wrong-data-version"));
        assertEquals("a discard is counted on the last attempt only", List.of("multi|NO_PV|1"),
                query("select concat_ws('|', type, reason, count) from server_stats.discarded_reasons"));
    }

    @Test
    public void fileThatCannotBeWrittenOutDoesNotHoldTheThread() throws Exception {
        assertTrue(new File(Settings.getDirDone()).delete());
        dataFile("P20260101-1200__276__coll-1", hit(ts, "203.0.113.7", UA, "type=page" + PU + "&lid=LF1&sid=SF1&pvid=" + ts + "000-1&pc=1&tc=1", null));
        assertFalse("the thread goes on past the failed file and ends its cycle", TestSupport.processFiles().isAlive());
        String[] waiting = new File(Settings.getDirToProcess()).list();
        assertEquals("the failed file comes back as a retry", 1, waiting.length);
        assertTrue(waiting[0], waiting[0].matches("W\\d{8}-\\d{4}__276__TID1_\\d+\\.1"));
    }

    @Test
    public void linesAfterALineThatFailsAreKept() throws Exception {
        // the empty multi hit fails its discard count on the file's last attempt
        String empty = hit(ts, "203.0.113.7", UA, "type=multi" + PU + "&lid=LK1&sid=SK1&pvid=" + ts + "000-1", null);
        String page = hit(ts, "203.0.113.7", UA, "type=page" + PU + "&lid=LK1&sid=SK1&pvid=" + ts + "000-2&pc=1&tc=1", null);
        dataFile("P20260101-1200__276__coll-1.2", empty + page);

        TestSupport.processFiles();

        assertEquals("the unread page hit is routed as a retry", page.trim(), String.join("\n", lines(only(Settings.getDirCannotProcess() + "/276/retry-timeout"))));
    }

    private static File only(String dir) {
        File[] files = new File(dir).listFiles();
        assertEquals("one file in " + dir + ": " + Arrays.toString(files), 1, files == null ? 0 : files.length);
        return files[0];
    }

    private static int count(String dir) {
        String[] files = new File(Settings.getDirCannotProcess(), dir).list();
        return files == null ? 0 : files.length;
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }
}
