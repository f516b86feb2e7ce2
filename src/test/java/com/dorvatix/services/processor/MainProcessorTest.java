package com.dorvatix.services.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvatix.TestSupport;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;

/**
 * The program's start: MainProcessor.main in a JVM of its own, as `java -jar` runs it, with the
 * test settings, this machine as the main processing server, TestSupport's account service and a
 * MaxMind update server whose archive also holds an entry outside the folder. SIGTERM ends it.
 */
public class MainProcessorTest {

    private static final String[] MAXMIND = {"GeoIP2-City.mmdb", "GeoIP2-ISP.mmdb"};

    private static HttpServer maxMindServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
        server.createContext("/maxmind-update", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(body))) {
                for (String name : new String[]{MAXMIND[0], MAXMIND[1], "../outside.mmdb"}) {
                    byte[] data = Files.readAllBytes(new File("stubs/maxmind", name.replace("../outside", "GeoIP2-City")).toPath());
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
        });
        server.start();
        return server;
    }

    @Test
    public void startUpdatesSchemaAndIpDataThenProcessesDataFiles() throws Exception {
        TestSupport.setUp();
        TestSupport.execute("DELETE FROM server_stats.schema_update");
        File maxMindFolder = new File(Settings.getMaxMindDBLocation());
        for (String db : MAXMIND) {
            Files.writeString(new File(maxMindFolder, db).toPath(), "old");
        }
        File settings = new File(Settings.getTempPath(), "start.properties");
        Files.writeString(settings.toPath(), "processor.mainProcessingServer=" + ConnectionPool.getHostname());
        int now = (int) (System.currentTimeMillis() / 1000);
        TestSupport.dataFile("P20260101-1200__276__coll-1", TestSupport.hit(now, "203.0.113.7", "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0",
                "type=page&pu=https%3A%2F%2Fwww.invalid.com%2F&lid=L1&sid=S1&pvid=" + now + "000&pc=1&tc=1", null));
        HttpServer maxMind = maxMindServer();
        Process processor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dprocessor.settings=" + settings, MainProcessor.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(Settings.getTempPath(), "processor.log")).start();
        try {
            for (int i = 0; i < 600 && new File(Settings.getDirDone()).list().length == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            processor.destroy();
            assertTrue("SIGTERM ends the program and its threads", processor.waitFor(30, TimeUnit.SECONDS));
            maxMind.stop(0);
        }

        assertEquals("the schema update is recorded", List.of("1"), TestSupport.query("select count(*) from server_stats.schema_update"));
        for (String db : MAXMIND) {
            assertArrayEquals(db + " replaced by the update", Files.readAllBytes(new File("stubs/maxmind", db).toPath()),
                    Files.readAllBytes(new File(maxMindFolder, db).toPath()));
        }
        assertEquals("the archive removed, nothing written outside the folder", 2, maxMindFolder.list().length);
        assertFalse(new File(maxMindFolder.getParentFile(), "outside.mmdb").exists());
        assertEquals("the data file is processed", 1, new File(Settings.getDirDone()).list().length);
        assertEquals(List.of("S1"), TestSupport.query("select sessionid from #db#.da_session"));
    }
}
