/*
 * Stand-in for the file server on port 4567 (FileTransferService's http://<fileServer>:4567/...
 * calls) and for the files web service at Settings.getFilesWSHost(). It works on two folders:
 * the resources it is sent are stored under <resources>/<website>/resource/<date>/<file>, and the
 * journeys are read from the folder the processor packages them in (journeys.filesPath: the
 * session package <website>/<session>.json and the pending files pending/<website>/<session>/).
 *   GET  saveResource/<website>/<date>/<file>/1   "true" when that resource is stored, else "false"
 *   POST saveResource/<website>/<date>/<file>     stores the body
 *   GET  getJourney/<id>/<website>/<session>      the session package JSON, "" when there is none
 *   GET  getJourneyHTML/<website>/<session>/<pageView>/<date>  {"pageViewId":..,"html":..}
 *   GET  getJourneySize/<website>/<session>/<date>/1, getPageViewSize/<website>/<session>/<pageView>
 *                                                 stored bytes of the session or page view
 *   POST updateFlags/<website>/<session>/<flag>, checkJourney/<website>/<session>
 *                                                 recorded in <journeys>/<website>/<session>.calls
 * Every call is printed on standard output.
 *
 * Run: java -cp target/processor.jar stubs/FileServer.java <port> <resources folder> <journeys folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

public class FileServer {

    private static File resources;
    private static File journeys;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        resources = new File(args[1]);
        journeys = new File(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
                byte[] request = exchange.getRequestBody().readAllBytes();
                String answer;
                try {
                    answer = answer(p, request);
                } catch (RuntimeException | IOException e) {
                    answer = "";
                }
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (request.length > 0 ? " (" + request.length + " bytes)" : "") + " -> " + (answer.length() > 80 ? answer.substring(0, 80) + "..." : answer));
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        });
        server.start();
        System.out.println("File server stand-in on port " + port);
    }

    private static String answer(String[] p, byte[] request) throws IOException {
        switch (p[0]) {
            case "saveResource":
                File resource = new File(resources, p[1] + "/resource/" + p[2] + "/" + p[3]);
                if (p.length > 4) {
                    return String.valueOf(resource.exists());
                }
                resource.getParentFile().mkdirs();
                Files.write(resource.toPath(), request);
                return "true";
            case "getJourney":
                File pack = packageFile(p[2], p[3]);
                return pack.exists() ? read(pack) : "";
            case "getJourneyHTML":
                return new JSONObject().put("pageViewId", Long.parseLong(p[3])).put("html", snapshot(p[1], p[2], p[3])).toString();
            case "getJourneySize":
                return String.valueOf(packageFile(p[1], p[2]).length() + size(pending(p[1], p[2]), null));
            case "getPageViewSize":
                return String.valueOf(size(pending(p[1], p[2]), p[3]));
            case "updateFlags":
            case "checkJourney":
                File calls = new File(journeys, p[1] + "/" + p[2] + ".calls");
                calls.getParentFile().mkdirs();
                Files.write(calls.toPath(), (String.join("/", p) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "true";
            default:
                return "";
        }
    }

    private static File packageFile(String website, String session) {
        return new File(journeys, website + "/" + session + ".json");
    }

    private static File pending(String website, String session) {
        return new File(journeys, "pending/" + website + "/" + session);
    }

    /**
     * The page view's snapshot from the pending files, else from the session package; "" if none.
     */
    private static String snapshot(String website, String session, String pageView) throws IOException {
        File pendingFile = new File(pending(website, session), pageView);
        if (pendingFile.exists()) {
            return read(pendingFile);
        }
        File pack = packageFile(website, session);
        if (pack.exists()) {
            for (Object pv : new JSONObject(read(pack)).getJSONArray("pageViews")) {
                JSONObject view = (JSONObject) pv;
                if (String.valueOf(view.get("pageViewId")).equals(pageView)) {
                    return view.optString("snapshot", "");
                }
            }
        }
        return "";
    }

    /**
     * Bytes of the files in the folder, only those of one page view when pageView is given.
     */
    private static long size(File folder, String pageView) {
        long size = 0;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (pageView == null || f.getName().equals(pageView) || f.getName().startsWith(pageView + "_")) {
                size += f.length();
            }
        }
        return size;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
