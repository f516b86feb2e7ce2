package com.dorvatix.db;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.utils.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens JDBC connections to a MySQL/MariaDB server given as host or host:port. The connections
 * carry no default schema; SQL names its databases.
 */
public class DBFactory {

    private static final String OPTIONS = "/?useSSL=false&useUnicode=true&characterEncoding=UTF-8"
            + "&zeroDateTimeBehavior=convertToNull&connectTimeout=5000";

    private DBFactory() {
    }

    public static Connection openGlobalConnection() throws SQLException {
        return openGlobalConnection(Settings.getDbUrl(), Settings.getDbUsername(), Settings.getDbPassword());
    }

    public static Connection openGlobalConnection(String url, String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + url + OPTIONS, user, password);
    }

    /**
     * A connection to the DBInfo's server; one without a host (the stats client) uses the main
     * server of the settings.
     */
    public static Connection openConnection(DBInfo info) throws SQLException {
        if (info.getHost() == null) {
            return openGlobalConnection();
        }
        return openGlobalConnection(info.getHost(), info.getUsername(), info.getPassword());
    }

    public static void close(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (SQLException e) {
            // already closed or broken; nothing left to release
        }
    }

    public static void close(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            // already closed; nothing left to release
        }
    }

    public static void close(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            // already closed; nothing left to release
        }
    }
}
