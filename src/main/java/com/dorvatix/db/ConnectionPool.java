/*
 * Keeps a static two-level map from thread id to a map of "host|username" strings to Connection
 * objects. getConnection reuses the stored connection, or opens a new one through DBFactory when
 * it is missing, closed or fails a two-second check. The close methods remove a thread's whole map
 * and close every connection in it.
 */
package com.dorvatix.db;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One open connection per thread id and server login, reused until the thread's connections are
 * closed. A connection that went bad is replaced on the next request.
 */
public class ConnectionPool {

    private static final Map<Integer, Map<String, Connection>> POOL = new ConcurrentHashMap<Integer, Map<String, Connection>>();

    private ConnectionPool() {
    }

    public static Connection getConnection(AccountInfo account, int threadId) throws SQLException {
        return getConnection(account.generateDBInfo(), threadId);
    }

    public static synchronized Connection getConnection(DBInfo info, int threadId) throws SQLException {
        Map<String, Connection> connections = POOL.get(threadId);
        if (connections == null) {
            connections = new ConcurrentHashMap<String, Connection>();
            POOL.put(threadId, connections);
        }
        // The key leaves out the password, so two DBInfos with the same host and username share
        // one connection. A null host gives the key "null|username".
        String key = info.getHost() + "|" + info.getUsername();
        Connection c = connections.get(key);
        // isValid waits up to 2 seconds. The stale connection is closed before the new one is
        // stored, and DBFactory.close ignores null.
        if (c == null || c.isClosed() || !c.isValid(2)) {
            DBFactory.close(c);
            c = DBFactory.openConnection(info);
            connections.put(key, c);
        }
        return c;
    }

    public static void closeThreadConnections(int threadId) {
        // The map is removed before closing, so the thread's next getConnection starts with an
        // empty map.
        Map<String, Connection> connections = POOL.remove(threadId);
        if (connections != null) {
            for (Connection c : connections.values()) {
                DBFactory.close(c);
            }
        }
    }

    public static void closeProcessorThreadConnections(int threadId) {
        closeThreadConnections(threadId);
    }

    public static void closeAll() {
        // A ConcurrentHashMap key set may be iterated while entries are removed, without a
        // ConcurrentModificationException.
        for (Integer threadId : POOL.keySet()) {
            closeThreadConnections(threadId);
        }
    }

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
