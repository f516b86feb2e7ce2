package com.dorvatix.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrapper over java.util.logging. forceLog writes at a level above SEVERE, so its status
 * lines are kept whatever level the logging configuration sets.
 */
public class DILogger {

    private static final Level FORCE = new Level("FORCE", 1100) {
    };

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s - %5$s%6$s%n");
        }
    }

    private Logger logger;

    public DILogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void severe(String msg) {
        logger.severe(msg);
    }

    public void severe(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void forceLog(String msg) {
        logger.log(FORCE, msg);
    }
}
