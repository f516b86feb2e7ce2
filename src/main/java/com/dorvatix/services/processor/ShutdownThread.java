/*
 * Shuts down the given child threads: it interrupts each one, closes the DAO factory, then polls
 * until none is still alive.
 */
package com.dorvatix.services.processor;

import com.dorvatix.dao.GenericDAOFactory;

import java.util.HashMap;
import java.util.Map;

public class ShutdownThread implements Runnable {
    private Map<Integer, Thread> childThreads = new HashMap<Integer, Thread>();

    public ShutdownThread(Map<Integer, Thread> childThreads) {
        this.childThreads = childThreads;
    }

    @Override
    public void run() {
        for (Thread childThread : childThreads.values()) {
            childThread.interrupt();
        }
        GenericDAOFactory.close();
        boolean allClosed = false;
        while (allClosed == false) {
            allClosed = true;
            for (Thread childThread : childThreads.values()) {
                // Each live thread found in a pass adds a one-second sleep, so a pass with three
                // live threads waits about three seconds.
                if (childThread.isAlive()) {
                    allClosed = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }
}
