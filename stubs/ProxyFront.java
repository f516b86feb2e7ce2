/*
 * Stand-in for the asset proxy front: the outbound proxy at proxy.host (Settings.getProxyHost(),
 * through which ProxyService.getFile downloads assets) and the local front at http://127.0.0.1/
 * (port 80, which ProxyService.fetchAssets calls for each pending asset). Both fetch the original
 * URL of the proxied asset and answer with its status, body and content type:
 *   GET /proxied-proxy/<scheme>/<host>/<path>[?query]               -> <scheme>://<host>/<path>[?query]
 *   GET /<account>/<website>/<date>/[<referrer>/]<scheme>/<host>/<path>  -> <scheme>://<host>/<path>
 * The local front's path is found from its yyyy-MM-dd date segment, so segments in front of the
 * account (fetchAssets keeps the proxy host in the path when proxy.host has no ".net") are skipped.
 * The User-Agent and Referer of the request are passed on. Every request is printed on standard
 * output.
 *
 * Run: java stubs/ProxyFront.java <port> [<port> ...]     (e.g. 8083 for proxy.host and 80)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

public class ProxyFront {

    public static void main(String[] args) throws Exception {
        for (String port : args) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    forward(exchange);
                }
            });
            server.start();
            System.out.println("Proxy front stand-in on port " + port);
        }
    }

    private static void forward(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String original = originalUrl(path);
        int status = 404;
        String type = null;
        byte[] body = new byte[0];
        if (original != null) {
            if (query != null) {
                original += "?" + query;
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(original).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                for (String header : new String[]{"User-Agent", "Referer"}) {
                    String value = exchange.getRequestHeaders().getFirst(header);
                    if (value != null) {
                        conn.setRequestProperty(header, value);
                    }
                }
                status = conn.getResponseCode();
                type = conn.getContentType();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    try {
                        body = in.readAllBytes();
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                status = 502;
                body = e.toString().getBytes();
            }
        }
        System.out.println("GET " + path + " -> " + original + " " + status + " " + type + " " + body.length + " bytes");
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * The original URL of a proxied path, or null when the path has neither form.
     */
    static String originalUrl(String path) {
        String[] p = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/", -1);
        int scheme = -1;
        if (p.length > 2 && p[0].equals("proxied-proxy")) {
            scheme = 1;
        } else {
            for (int i = 2; i < p.length - 2 && scheme < 0; i++) {
                if (p[i].matches("\\d{4}-\\d{2}-\\d{2}")) {
                    scheme = p[i + 1].matches("https?") ? i + 1 : i + 2;
                }
            }
        }
        if (scheme < 0 || scheme + 1 >= p.length || !p[scheme].matches("https?")) {
            return null;
        }
        return p[scheme] + "://" + String.join("/", Arrays.copyOfRange(p, scheme + 1, p.length));
    }
}
