/*
 * Stand-in for the MaxMind update server that FileTransferService.checkMaxMindFiles calls at
 * Settings.getMaxMindUpdateURL(). It serves the GeoIP2-ISP.mmdb and GeoIP2-City.mmdb files of a
 * folder: when the ispMD5 and cityMD5 it is sent match those files it answers 204 with no body,
 * otherwise a tar.gz holding both files.
 *
 * Run: java -cp target/processor.jar stubs/MaxMindUpdateServer.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class MaxMindUpdateServer {

    private static final String[] FILES = {"GeoIP2-ISP.mmdb", "GeoIP2-City.mmdb"};

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                String isp = DigestUtils.md5Hex(Files.readAllBytes(new File(folder, FILES[0]).toPath()));
                String city = DigestUtils.md5Hex(Files.readAllBytes(new File(folder, FILES[1]).toPath()));
                boolean upToDate = query.contains("ispMD5=" + isp) && query.contains("cityMD5=" + city);
                System.out.println("update request " + query + (upToDate ? ": up to date" : ": sending files"));
                if (upToDate) {
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(body));
                    try {
                        for (String name : FILES) {
                            File f = new File(folder, name);
                            tar.putArchiveEntry(new TarArchiveEntry(f, name));
                            tar.write(Files.readAllBytes(f.toPath()));
                            tar.closeArchiveEntry();
                        }
                    } finally {
                        tar.close();
                    }
                    exchange.sendResponseHeaders(200, body.size());
                    OutputStream out = exchange.getResponseBody();
                    try {
                        body.writeTo(out);
                    } finally {
                        out.close();
                    }
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("MaxMind update stand-in on port " + port + " serving " + folder.getAbsolutePath());
    }
}
