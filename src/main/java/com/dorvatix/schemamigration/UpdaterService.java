package com.dorvatix.schemamigration;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.ConnectionPool;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Creates the schema from the scripts under schema/ on the classpath: server_stats.sql on the
 * main database server, then each account database (created when missing) with the account
 * scripts, where #propertydb# stands for the quoted database name. The scripts only create what
 * is missing, so a run can be repeated.
 * <p>
 * The main processing server runs performUpdate; the other servers poll isUpdateFinished, which
 * reads server_stats.schema_update for the version of the scripts they ship (the MD5 of their
 * text).
 */
public class UpdaterService {

    private static final DILogger LOG = new DILogger(UpdaterService.class.getName());

    private static final String SCHEMA_DIR = "schema/";
    private static final String SERVER_STATS_SCRIPT = "server_stats.sql";
    private static final String[] ACCOUNT_SCRIPTS = {
        "account-core.sql", "account-multi.sql", "account-other.sql", "account-files.sql"
    };

    private static final String CREATE_SERVER_STATS =
            "CREATE DATABASE IF NOT EXISTS `server_stats` CHARACTER SET utf8mb4";
    private static final String CREATE_SCHEMA_UPDATE =
            "CREATE TABLE IF NOT EXISTS server_stats.`schema_update` ("
            + " `version` CHAR(32) NOT NULL,"
            + " `finished` DATETIME NOT NULL,"
            + " PRIMARY KEY (`version`)"
            + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
    private static final String RECORD_UPDATE =
            "INSERT INTO server_stats.`schema_update` (`version`, `finished`) VALUES (?, NOW())"
            + " ON DUPLICATE KEY UPDATE `finished` = VALUES(`finished`)";
    private static final String FIND_UPDATE =
            "SELECT 1 FROM server_stats.`schema_update` WHERE `version` = ?";

    private int threadId;

    public UpdaterService(int threadId) {
        this.threadId = threadId;
    }

    /**
     * Runs the scripts for the stats database and for every account database, then records the
     * version as finished.
     *
     * @return false (logged) when a script is missing or a statement fails
     */
    public boolean performUpdate(List<AccountInfo> accounts) {
        try {
            String serverStats = loadScript(SERVER_STATS_SCRIPT);
            List<String> accountScripts = new ArrayList<String>();
            for (String name : ACCOUNT_SCRIPTS) {
                accountScripts.add(loadScript(name));
            }
            String version = version(serverStats, accountScripts);

            Connection global = ConnectionPool.getConnection(globalDBInfo(), threadId);
            execute(global, CREATE_SERVER_STATS);
            execute(global, CREATE_SCHEMA_UPDATE);
            runScript(global, serverStats, null);

            // Accounts sharing a database are updated once.
            Set<String> done = new HashSet<String>();
            for (AccountInfo account : accounts) {
                DBInfo info = account.generateDBInfo();
                String database = info.getDatabase();
                if (!done.add(info.getHost() + "|" + database)) {
                    continue;
                }
                String quoted = "`" + database.replace("`", "``") + "`";
                Connection c = ConnectionPool.getConnection(info, threadId);
                execute(c, "CREATE DATABASE IF NOT EXISTS " + quoted + " CHARACTER SET utf8mb4");
                for (String script : accountScripts) {
                    runScript(c, script, quoted);
                }
                LOG.info(String.format("Schema of %s is up to date", database));
            }

            PreparedStatement ps = global.prepareStatement(RECORD_UPDATE);
            try {
                ps.setString(1, version);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            LOG.forceLog(String.format("Schema update %s finished for %d databases", version, done.size()));
            return true;
        } catch (SQLException | IOException e) {
            LOG.severe("Error while updating the schema", e);
            return false;
        } finally {
            ConnectionPool.closeThreadConnections(threadId);
        }
    }

    /**
     * Whether the main processing server has recorded the update of this version of the scripts.
     * False while it has not, and on any error (e.g. the table does not exist yet).
     */
    public boolean isUpdateFinished() {
        try {
            List<String> accountScripts = new ArrayList<String>();
            for (String name : ACCOUNT_SCRIPTS) {
                accountScripts.add(loadScript(name));
            }
            String version = version(loadScript(SERVER_STATS_SCRIPT), accountScripts);
            Connection global = ConnectionPool.getConnection(globalDBInfo(), threadId);
            PreparedStatement ps = global.prepareStatement(FIND_UPDATE);
            try {
                ps.setString(1, version);
                ResultSet rs = ps.executeQuery();
                try {
                    return rs.next();
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException | IOException e) {
            LOG.info("Schema update state not available: " + e.getMessage());
            return false;
        } finally {
            ConnectionPool.closeThreadConnections(threadId);
        }
    }

    private static DBInfo globalDBInfo() {
        DBInfo info = new DBInfo();
        info.setHost(Settings.getDbUrl());
        info.setUsername(Settings.getDbUsername());
        info.setPassword(Settings.getDbPassword());
        info.setDaAccount("server_stats");
        return info;
    }

    private static String version(String serverStats, List<String> accountScripts) {
        StringBuilder all = new StringBuilder(serverStats);
        for (String script : accountScripts) {
            all.append('\n').append(script);
        }
        return DigestUtils.md5Hex(all.toString());
    }

    private static String loadScript(String name) throws IOException {
        InputStream in = UpdaterService.class.getClassLoader().getResourceAsStream(SCHEMA_DIR + name);
        if (in == null) {
            throw new IOException("Schema script " + SCHEMA_DIR + name + " is not on the classpath");
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Runs each statement of the script: a statement ends at a line ending with ";". Lines that
     * are blank or hold only a "--" comment are left out.
     *
     * @param quotedDatabase what #propertydb# is replaced with, or null for none
     */
    private static void runScript(Connection c, String script, String quotedDatabase) throws SQLException {
        StringBuilder statement = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.endsWith(";")) {
                statement.append(line, 0, line.lastIndexOf(';'));
                execute(c, resolve(statement.toString(), quotedDatabase));
                statement.setLength(0);
            } else {
                statement.append(line).append('\n');
            }
        }
        if (statement.toString().trim().length() > 0) {
            execute(c, resolve(statement.toString(), quotedDatabase));
        }
    }

    private static String resolve(String sql, String quotedDatabase) {
        return quotedDatabase == null ? sql : sql.replace("#propertydb#", quotedDatabase);
    }

    private static void execute(Connection c, String sql) throws SQLException {
        try {
            Statement st = c.createStatement();
            try {
                st.execute(sql);
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            String head = sql.trim();
            throw new SQLException("Statement failed: " + (head.length() > 120 ? head.substring(0, 120) + "..." : head), e);
        }
    }
}
