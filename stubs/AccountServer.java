/*
 * Stand-in for the account web service and its RPC calls (Settings.getRPCUrl() is its base URL,
 * e.g. http://127.0.0.1:8081/rpc/). It serves the accounts of the JSON file given at start, in
 * the shape of AccountsUtils.getAccountsWSResult (unquoted keys are accepted), and records and
 * answers the calls that change them:
 *   GetAccounts/?onlyCredited=true|false  the accounts and websites (credited ones only on true)
 *   GetRetentionValues/                   [{accountNumber, additional:{retention:{playbackRetention}}, websites}]
 *                                         (playbackRetention from the account's key of that name, else 0)
 *   SetOutOfCreditWebsite/?id=<website>   takes the website out of the credited list
 *   SetOutOfCreditAccount/?id=<account>   takes the account out of the credited list
 *   SetWebsiteFlag/?id=<website>&flag=<WebsiteFlags.flags name>  sets flagDataReceived or flagGoalsReceived
 * Every call is printed on standard output.
 *
 * Run: java -cp target/processor.jar stubs/AccountServer.java <port> <accounts.json>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer {

    private static JSONObject data;
    private static final Set<String> outOfCreditWebsites = new HashSet<String>();
    private static final Set<String> outOfCreditAccounts = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = new HashMap<String, String>();
                String q = exchange.getRequestURI().getQuery();
                for (String pair : (q == null ? "" : q).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                String answer = answer(path.substring(path.lastIndexOf('/', path.length() - 2) + 1).replace("/", ""), query);
                System.out.println(path + (q == null ? "" : "?" + q) + " -> " + (answer.length() > 80 ? answer.substring(0, 80) + "..." : answer));
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        });
        server.start();
        System.out.println("Account service stand-in on port " + port + " serving " + args[1]);
    }

    private static synchronized String answer(String call, Map<String, String> query) {
        String id = query.getOrDefault("id", "");
        JSONObject websites = data.getJSONObject("websites");
        JSONObject accounts = data.getJSONObject("accounts");
        switch (call) {
            case "GetAccounts":
                return "true".equals(query.get("onlyCredited")) ? credited().toString() : data.toString();
            case "GetRetentionValues":
                JSONArray list = new JSONArray();
                for (String accountId : accounts.keySet()) {
                    JSONObject account = accounts.getJSONObject(accountId);
                    JSONArray ids = new JSONArray();
                    for (String websiteId : websites.keySet()) {
                        if (accountId.equals(String.valueOf(websites.getJSONObject(websiteId).get("accountId")))) {
                            ids.put(Integer.parseInt(websiteId));
                        }
                    }
                    list.put(new JSONObject().put("accountNumber", account.getString("account")).put("websites", ids)
                            .put("additional", new JSONObject().put("retention",
                                    new JSONObject().put("playbackRetention", account.optInt("playbackRetention")))));
                }
                return list.toString();
            case "SetOutOfCreditWebsite":
                return websites.has(id) && outOfCreditWebsites.add(id) ? "{success: true}" : "{success: false}";
            case "SetOutOfCreditAccount":
                return accounts.has(id) && outOfCreditAccounts.add(id) ? "{success: true}" : "{success: false}";
            case "SetWebsiteFlag":
                String key = "FLAG_DATA_RECEIVED".equals(query.get("flag")) ? "flagDataReceived"
                        : "FLAG_GOALS_RECEIVED".equals(query.get("flag")) ? "flagGoalsReceived" : null;
                if (!websites.has(id) || key == null) {
                    return "{success: false}";
                }
                websites.getJSONObject(id).put(key, true);
                return "{success: true}";
            default:
                return "{success: false}";
        }
    }

    /**
     * The data without the accounts and websites taken out of credit.
     */
    private static JSONObject credited() {
        JSONObject result = new JSONObject(data.toString());
        for (String accountId : outOfCreditAccounts) {
            result.getJSONObject("accounts").remove(accountId);
        }
        JSONObject websites = result.getJSONObject("websites");
        for (String websiteId : new HashSet<String>(websites.keySet())) {
            String accountId = String.valueOf(websites.getJSONObject(websiteId).get("accountId"));
            if (outOfCreditWebsites.contains(websiteId) || outOfCreditAccounts.contains(accountId)) {
                websites.remove(websiteId);
            }
        }
        return result;
    }
}
