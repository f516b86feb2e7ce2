package com.dorvatix.services.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.dao.ipdata.IpData;
import com.dorvatix.dao.ipdata.IpDataProviderAccess;
import com.dorvatix.services.files.beans.JourneyData;
import com.dorvatix.services.files.beans.SnapshotData;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FileTransferService: the resource store, the MaxMind update (through the update server's
 * answer) and a stored journey read back through the file-server client.
 */
public class FileTransferServiceTest {

    private static final String[] MAXMIND = {"GeoIP2-ISP.mmdb", "GeoIP2-City.mmdb"};

    private AccountInfo account;
    private DBInfo c;
    private HttpServer server;
    private final List<String> logged = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        account = TestSupport.setUp();
        c = TestSupport.dbInfo(account);
        Logger.getLogger(FileTransferService.class.getName()).addHandler(logHandler);
    }

    @After
    public void tearDown() throws Exception {
        Logger.getLogger(FileTransferService.class.getName()).removeHandler(logHandler);
        if (server != null) {
            server.stop(0);
        }
        c.getConnection().close();
    }

    @Test
    public void resourceStoreWritesOnceAndRecordsTheSize() throws Exception {
        FileTransferService service = new FileTransferService(1);
        AssetLinkDAO assetLinks = new AssetLinkDAO(1);
        assetLinks.saveSplitResource(TestSupport.WEBSITE, "2026-03-02", "app.css", c);
        assetLinks.saveSplitResource(TestSupport.WEBSITE, "2026-03-02", "logo.png", c);
        assertFalse(service.resourceExists("2026-03-02", "app.css", TestSupport.WEBSITE));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        service.saveResource(png, "2026-03-02", "logo.png", TestSupport.WEBSITE);
        service.saveResource("body { color: red }", "2026-03-02", "app.css", TestSupport.WEBSITE);
        service.saveResource("body { color: blue; margin: 0 }", "2026-03-02", "app.css", TestSupport.WEBSITE);

        File dir = new File(Settings.getJourneysPath(), TestSupport.WEBSITE + "/resource/2026-03-02");
        assertArrayEquals(png, Files.readAllBytes(new File(dir, "logo.png").toPath()));
        assertEquals("a stored resource is never rewritten", "body { color: red }",
                Files.readString(new File(dir, "app.css").toPath()));
        assertTrue(service.resourceExists("2026-03-02", "app.css", TestSupport.WEBSITE));
        assertEquals("sizes recorded per file", List.of("app.css=19", "logo.png=7"),
                TestSupport.query("select concat(filename, '=', size) from #db#.da_split_resource order by filename"));
    }

    @Test
    public void maxMindUpdateUnpacksInsideTheFolderOnly() throws Exception {
        File folder = new File(Settings.getMaxMindDBLocation());
        for (String db : MAXMIND) {
            Files.writeString(new File(folder, db).toPath(), "old " + db);
        }
        String newCity = md5("src/test/resources/maxmind/" + MAXMIND[1]);
        List<String> queries = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
        server.createContext("/maxmind-update", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            if (query.contains("cityMD5=" + newCity)) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(body))) {
                    for (String name : new String[]{MAXMIND[0], MAXMIND[1], "../outside.mmdb"}) {
                        byte[] data = Files.readAllBytes(new File("src/test/resources/maxmind", name.startsWith("..") ? MAXMIND[1] : name).toPath());
                        TarArchiveEntry entry = new TarArchiveEntry(name);
                        entry.setSize(data.length);
                        tar.putArchiveEntry(entry);
                        tar.write(data);
                        tar.closeArchiveEntry();
                    }
                }
                exchange.sendResponseHeaders(200, body.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    body.writeTo(out);
                }
            }
            exchange.close();
        });
        server.start();

        // MaxMindUpdate's own service: created without a processor thread.
        String sent = "ispMD5=" + md5(folder + "/" + MAXMIND[0]) + "&cityMD5=" + md5(folder + "/" + MAXMIND[1]);
        FileTransferService service = new FileTransferService(2, false);
        service.checkMaxMindFiles();
        assertEquals("the MD5s of the local files are sent", sent, queries.get(0));
        for (String db : MAXMIND) {
            assertArrayEquals(db + " replaced by the archive's", Files.readAllBytes(new File("src/test/resources/maxmind", db).toPath()),
                    Files.readAllBytes(new File(folder, db).toPath()));
        }
        assertFalse("an entry outside the folder is not written", new File(folder.getParentFile(), "outside.mmdb").exists());
        assertTrue(logged.toString(), logged.contains("Skipping max mind archive entry outside of target folder: ../outside.mmdb"));
        IpData ip = IpDataProviderAccess.load().query("203.0.113.7");
        assertEquals("GB", ip.getCountryCode());
        assertEquals("Example Widgets Ltd", ip.getCompany());

        service.checkMaxMindFiles();
        assertEquals(2, queries.size());
        assertTrue(logged.toString(), logged.contains("Maxmind files were up to date"));
        assertEquals("the downloaded archive is removed", Arrays.asList(MAXMIND[1], MAXMIND[0]),
                Arrays.asList(folder.list((d, n) -> true)).stream().sorted().toList());
    }

    @Test
    public void storedJourneyIsReadBackThroughTheClient() throws Exception {
        FileTransferService service = new FileTransferService(1);
        service.writeSnapshot(TestSupport.WEBSITE, 5L, 12L, "<html><body>Hello</body></html>", c);
        service.saveSnapshotPatch(TestSupport.WEBSITE, 5L, 12L, "[{\"t\":1}]", c);
        // Packaged as the package builder does: each stored file prepared, then added to the package.
        List<SnapshotData> files = new ArrayList<>();
        for (File stored : new File(Settings.getJourneysFilesPath(), "pending/" + TestSupport.WEBSITE + "/5").listFiles()) {
            service.prepareFile(stored.getPath(), files, 10);
        }
        new JourneyGeneratorService(1).addToPackage(TestSupport.WEBSITE, 5L, files);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4567), 0);
        server.createContext("/getJourney/", exchange -> {
            String[] p = exchange.getRequestURI().getPath().split("/");
            File pack = JourneyGeneratorService.getPackageFile(Integer.parseInt(p[3]), Long.parseLong(p[4]));
            byte[] body = pack.exists() ? Files.readAllBytes(pack.toPath()) : new byte[0];
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        JourneyData journey = service.getJourney("j1", TestSupport.WEBSITE, 5L, account);
        assertEquals(1, journey.getPageViews().size());
        JourneyData.PageView pageView = journey.getPageViews().get(0);
        assertEquals(12L, pageView.getPageViewId());
        assertEquals("<html><body>Hello</body></html>", pageView.getSnapshot());
        assertEquals("[{\"t\":1}]", pageView.getPatches().get(0).getData());
        assertNull("no package: no journey", service.getJourney("j2", TestSupport.WEBSITE, 6L, account));

        server.stop(0);
        server = null;
        assertNull("file server down: null, retried later", service.getJourney("j1", TestSupport.WEBSITE, 5L, account));
    }

    private static String md5(String file) throws Exception {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(Files.readAllBytes(new File(file).toPath()));
    }
}
