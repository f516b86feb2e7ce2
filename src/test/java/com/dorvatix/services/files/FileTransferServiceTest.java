/*
 * Tests FileTransferService against a test account's database and the journeys folder. It checks
 * that a resource is written only once and its size recorded in da_split_resource, that data files
 * are handed out oldest first, and that a stored session package can be fetched back over HTTP
 * from an HttpServer answering getJourney requests on port 4567. Each test gets its account and
 * connection in setUp. tearDown stops any server still running and closes the connection.
 */
package com.dorvatix.services.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.services.files.beans.JourneyData;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FileTransferService: the resource store and a session package read back through the
 * file-server client.
 */
public class FileTransferServiceTest {

    private AccountInfo account;
    private DBInfo c;
    /**
     * Set only by the journey test, which stops it itself and nulls it; tearDown stops it only
     * when a failed assertion left it running.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        account = TestSupport.setUp();
        // The connection inside c is used by the DAO calls and is closed in tearDown, so every
        // test needs its own.
        c = TestSupport.dbInfo(account);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        c.getConnection().close();
    }

    @Test
    public void resourceStoreWritesOnceAndRecordsTheSize() throws Exception {
        // One service instance serves every save and check below, so the write-once rule is tested
        // on the same object.
        FileTransferService service = new FileTransferService(1);
        AssetLinkDAO assetLinks = new AssetLinkDAO(1);
        // The split-resource rows exist before any content does, so resourceExists still answers
        // false here and turns true only after the content is saved.
        assetLinks.saveSplitResource(TestSupport.WEBSITE, "2026-03-02", "app.css", c);
        assetLinks.saveSplitResource(TestSupport.WEBSITE, "2026-03-02", "logo.png", c);
        assertFalse(service.resourceExists("2026-03-02", "app.css", TestSupport.WEBSITE));

        // Seven bytes, including a high first byte and zero bytes, so the byte-for-byte compare
        // and the recorded size of 7 both show binary content passes through unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        service.saveResource(png, "2026-03-02", "logo.png", TestSupport.WEBSITE);
        service.saveResource("body { color: red }", "2026-03-02", "app.css", TestSupport.WEBSITE);
        // Second save of app.css with longer content; it must be ignored, so the file keeps "body
        // { color: red }" and its size stays 19 characters.
        service.saveResource("body { color: blue; margin: 0 }", "2026-03-02", "app.css", TestSupport.WEBSITE);

        // Resources are stored under the journeys path, then the website id, "resource" and the
        // date.
        File dir = new File(Settings.getJourneysPath(), TestSupport.WEBSITE + "/resource/2026-03-02");
        assertArrayEquals(png, Files.readAllBytes(new File(dir, "logo.png").toPath()));
        assertEquals("a stored resource is never rewritten", "body { color: red }",
                Files.readString(new File(dir, "app.css").toPath()));
        assertTrue(service.resourceExists("2026-03-02", "app.css", TestSupport.WEBSITE));
        // Ordered by filename, so app.css comes before logo.png; 19 and 7 are the lengths of the
        // first css text and of the png bytes.
        assertEquals("sizes recorded per file", List.of("app.css=19", "logo.png=7"),
                TestSupport.query("select concat(filename, '=', size) from #db#.da_split_resource order by filename"));
    }

    @Test
    public void dataFilesAreTakenOldestFirst() throws Exception {
        // Collection servers s1 to s5, each file a minute older than the one before
        for (int i = 1; i <= 5; i++) {
            // Every name differs only in the collection server id. The modification time is i
            // minutes before a fixed instant, so s5 is the oldest file and s1 the newest.
            TestSupport.dataFile("P20260101-1200__276__s" + i + "-1", "").setLastModified(1700000000000L - i * 60000L);
        }
        List<String> servers = new ArrayList<>();
        for (DataFile file : new FileTransferService(1, false).getFilesForNextExecution(1)) {
            servers.add(file.getCollectionServerId());
            // Each DataFile is closed once its server id has been read.
            file.close();
        }
        // Oldest first: s5 down to s1, the reverse of the creation order.
        assertEquals(List.of("s5", "s4", "s3", "s2", "s1"), servers);
    }

    @Test
    public void storedJourneyIsReadBackThroughTheClient() throws Exception {
        FileTransferService service = new FileTransferService(1);
        File packageFile = JourneyGeneratorService.getPackageFile(TestSupport.WEBSITE, 5L);
        // The package folder may not exist yet, so its parents are created before writing.
        packageFile.getParentFile().mkdirs();
        // A package with one page view, 12, holding an HTML snapshot and one patch whose data is
        // itself JSON text inside a string.
        Files.writeString(packageFile.toPath(), "{\"sessionId\":5,\"websiteId\":276,\"pageViews\":[{\"pageViewId\":12,"
                + "\"snapshot\":\"<html><body>Hello</body></html>\",\"patches\":[{\"name\":\"12_1\",\"data\":\"[{\\\"t\\\":1}]\"}]}]}");

        // The client is expected to reach the file server on loopback port 4567, so the test binds
        // that address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4567), 0);
        server.createContext("/getJourney/", exchange -> {
            // Splitting on '/' leaves an empty first element, so the website is index 3 and the
            // session index 4; the segment before them is not read.
            String[] p = exchange.getRequestURI().getPath().split("/");
            File pack = JourneyGeneratorService.getPackageFile(Integer.parseInt(p[3]), Long.parseLong(p[4]));
            byte[] body = pack.exists() ? Files.readAllBytes(pack.toPath()) : new byte[0];
            // With no package the length is -1, which the HttpServer API treats as "no body"; 0
            // would mean a chunked body instead.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // Fetched for session 5 and parsed into JourneyData, with the patch data unescaped back to
        // plain JSON text.
        JourneyData journey = service.getJourney("j1", TestSupport.WEBSITE, 5L, account);
        assertEquals(1, journey.getPageViews().size());
        JourneyData.PageView pageView = journey.getPageViews().get(0);
        assertEquals(12L, pageView.getPageViewId());
        assertEquals("<html><body>Hello</body></html>", pageView.getSnapshot());
        assertEquals("[{\"t\":1}]", pageView.getPatches().get(0).getData());
        // Session 6 has no package: the server returns 200 with no body and getJourney gives null.
        assertNull("no package: no journey", service.getJourney("j2", TestSupport.WEBSITE, 6L, account));

        server.stop(0);
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        // With nothing listening on the port the call fails to connect, and getJourney must return
        // null rather than throw.
        assertNull("file server down: null, retried later", service.getJourney("j1", TestSupport.WEBSITE, 5L, account));
    }
}
