package com.dorvatix;

import com.dorvatix.base.AccountsUtils;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.DBFactory;
import com.dorvatix.schemamigration.UpdaterService;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.services.processor.DynamicProcessorThread;
import com.dorvatix.utils.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Shared set-up of the tests: an account service on the RPC port that answers with
 * AccountsUtils' accounts (account da-10011, website 276) and records every call, the schema
 * created by UpdaterService and emptied before each test, fresh data folders and the test IP
 * databases.
 */
public final class TestSupport {

    public static final int WEBSITE = 276;
    /** Every RPC call the account service received, as "Name/?query". */
    public static final List<String> RPC_CALLS = Collections.synchronizedList(new ArrayList<>());
    /** Websites the account service answers as out of credit. */
    public static final List<String> OUT_OF_CREDIT = Collections.synchronizedList(new ArrayList<>());
    /** Keys added to account 18 of the GetAccounts answer (e.g. resourceProxy) until removed. */
    public static final Map<String, Object> ACCOUNT_EXTRAS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestSupport() {
    }

    /**
     * Starts the account service once, creates the schema, empties every table and data folder
     * and loads the accounts into AccountService.
     */
    public static synchronized AccountInfo setUp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
            server.createContext("/rpc/", exchange -> {
                String path = exchange.getRequestURI().getPath().substring(5);
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                RPC_CALLS.add(path + "?" + query);
                String answer = "{success: true}";
                if (path.startsWith("GetAccounts")) {
                    JSONObject accounts = new JSONObject(AccountsUtils.getAccountsWSResult("127.0.0.1"));
                    ACCOUNT_EXTRAS.forEach(accounts.getJSONObject("accounts").getJSONObject("18")::put);
                    if (query.contains("onlyCredited=true")) {
                        OUT_OF_CREDIT.forEach(accounts.getJSONObject("websites")::remove);
                    }
                    answer = accounts.toString();
                } else if (path.startsWith("GetRetentionValues")) {
                    answer = "[{accountNumber: \"da-10011\", additional: {retention: {playbackRetention: 30}}, websites: [276]}]";
                } else if (path.startsWith("SetOutOfCreditWebsite")) {
                    OUT_OF_CREDIT.add(query.substring(3));
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        RPC_CALLS.clear();
        OUT_OF_CREDIT.clear();
        for (String dir : new String[]{Settings.getDirToProcess(), Settings.getDirDone(), Settings.getDirCannotProcess(),
                Settings.getJourneysPath(), Settings.getJourneysFilesPath(), Settings.getMaxMindDBLocation(),
                Settings.getPythonPath(), Settings.getTempPath()}) {
            FileUtils.deleteDirectory(new File(dir));
            new File(dir).mkdirs();
        }
        for (String db : new String[]{"GeoIP2-City.mmdb", "GeoIP2-ISP.mmdb"}) {
            Files.copy(new File("stubs/maxmind", db).toPath(), new File(Settings.getMaxMindDBLocation(), db).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        AccountService accountService = new AccountService(0);
        accountService.updateAccounts();
        if (!new UpdaterService(0).performUpdate(accountService.getAllAccountInfoList())) {
            throw new IllegalStateException("schema update failed");
        }
        try (Connection c = DBFactory.openGlobalConnection(); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT table_schema, table_name FROM information_schema.tables WHERE table_schema IN "
                    + "('analytic_data_da-10011', 'server_stats') AND table_name <> 'schema_update'")) {
                while (rs.next()) {
                    tables.add("`" + rs.getString(1) + "`.`" + rs.getString(2) + "`");
                }
            }
            for (String table : tables) {
                // Only tables holding rows are truncated, which is much faster than all of them.
                boolean used;
                try (ResultSet rs = st.executeQuery("SELECT 1 FROM " + table + " LIMIT 1")) {
                    used = rs.next();
                }
                if (used) {
                    st.execute("TRUNCATE TABLE " + table);
                }
            }
        }
        accountService.buildPageViewLimitMaps();
        return accountService.getAccount(WEBSITE);
    }

    /**
     * A DBInfo for the account database with its own new connection.
     */
    public static DBInfo dbInfo(AccountInfo account) throws SQLException {
        DBInfo c = account.generateDBInfo();
        c.setConnection(DBFactory.openConnection(c));
        c.setWebsiteId(WEBSITE);
        return c;
    }

    /**
     * The first column of every row of the query, as text, over a new connection; #db# names the
     * account database and the parameters fill its placeholders.
     */
    public static List<String> query(String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DBFactory.openGlobalConnection(); PreparedStatement st = prepare(c, sql, params); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /**
     * The first column of the first row of the query, or null without rows.
     */
    public static String first(String sql, Object... params) throws SQLException {
        List<String> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs one SQL statement over a new connection, as query does.
     */
    public static void execute(String sql, Object... params) throws SQLException {
        try (Connection c = DBFactory.openGlobalConnection(); PreparedStatement st = prepare(c, sql, params)) {
            st.execute();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement st = c.prepareStatement(sql.replace("#db#", "`analytic_data_da-10011`"));
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    /**
     * One collected hit in the data-file layout: the header line and, with post data, the body
     * and its line end.
     */
    public static String hit(int timestamp, String ip, String userAgent, String query, String post) {
        String header = timestamp + "|" + (post == null ? 0 : post.getBytes(StandardCharsets.UTF_8).length) + "|" + ip + "|" + userAgent + "|" + query + "\n";
        return post == null ? header : header + post + "\n";
    }

    /**
     * Writes a data file P<yyyyMMdd-HHmm>__<website>__<server>-1 into the to-process folder.
     */
    public static File dataFile(String name, String content) throws IOException {
        File f = new File(Settings.getDirToProcess(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Writes the hits, if any, into a data file of website 276, then hands the data files of the
     * to-process folder to a processor thread as the processor controller does and stops the
     * thread once it has taken them all and sleeps after its cycle (a daemon, so a thread that
     * never ends cannot keep the test JVM alive).
     */
    public static DynamicProcessorThread processFiles(String... hits) throws Exception {
        if (hits.length > 0) {
            dataFile("P" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + "__276__test-host-1", String.join("", hits));
        }
        DynamicProcessorThread thread = new DynamicProcessorThread(1);
        new FileTransferService(1, false).getFilesForNextExecution(1).forEach(thread::add);
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 300 && (thread.getPendingFiles() > 0 || thread.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(100);
        }
        thread.sendStop();
        thread.interrupt();
        thread.join(10000);
        return thread;
    }
}
