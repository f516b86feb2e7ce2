package com.dorvatix.dao;

import com.dorvatix.db.ConnectionPool;

/**
 * Owns the pooled connections that the DAOs open for threads without their own connection.
 */
public class GenericDAOFactory {

    private GenericDAOFactory() {
    }

    /**
     * Closes every pooled connection; run by the shutdown hook.
     */
    public static void close() {
        ConnectionPool.closeAll();
    }
}
