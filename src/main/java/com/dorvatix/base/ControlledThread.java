package com.dorvatix.base;

import com.dorvatix.logging.DILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Worker thread fed by a ControllerThread. The controller queues items with add() from its own
 * thread into toProcess; each cycle this thread moves everything queued into inProgress, runs
 * executeThread (which drains inProgress) and cleanUp, then sleeps getSleepingTime() ms. It runs
 * until sendStop() or an interrupt.
 *
 * @param <T> the type of the queued work items
 */
public abstract class ControlledThread<T> extends Thread {

    private static final DILogger LOG = new DILogger(ControlledThread.class.getName());

    /**
     * Items queued by the controller and not yet taken by a cycle.
     */
    protected List<T> toProcess = Collections.synchronizedList(new ArrayList<T>());

    /**
     * Items of the current cycle, taken in queue order by executeThread.
     */
    protected List<T> inProgress = Collections.synchronizedList(new ArrayList<T>());

    /**
     * Set by the subclass when it starts an item; null until then. Read by the controller through
     * getIdle().
     */
    protected volatile Date lastExecution;

    private volatile boolean stopRequested;
    private boolean initialized;

    /**
     * Leaves init to the subclass constructor or, if it has not run by then, to the start of run().
     */
    public ControlledThread() {
        super();
    }

    /**
     * Initialises the subclass here, because the controller reads getThreadId() and queues items
     * before start() is called.
     */
    public ControlledThread(int threadId) {
        super();
        init(threadId);
        initialized = true;
    }

    public abstract int getThreadId();

    /**
     * @return the pause between cycles, in milliseconds
     */
    public abstract int getSleepingTime();

    /**
     * Sets the thread id and builds the components the thread works with.
     */
    public abstract void init(int threadId);

    /**
     * One work cycle: processes the items in inProgress.
     */
    public abstract void executeThread();

    /**
     * Runs after each work cycle.
     */
    public abstract void cleanUp();

    /**
     * @return true when the controller may stop this thread
     */
    public abstract boolean getIdle();

    /**
     * Queues one item for the next cycle. Called from the controller's thread.
     */
    public void add(T item) {
        toProcess.add(item);
    }

    /**
     * @return the number of items queued and not yet taken by a cycle
     */
    public int getFilesInQueue() {
        return toProcess.size();
    }

    /**
     * @return the items queued plus those of the cycle in progress
     */
    public int getPendingFiles() {
        // Holding the toProcess lock excludes a move between the two queues while counting.
        synchronized (toProcess) {
            return toProcess.size() + inProgress.size();
        }
    }

    /**
     * Asks the thread to end after its current cycle.
     */
    public void sendStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        if (!initialized) {
            init(getThreadId());
            initialized = true;
        }
        while (!stopRequested && !isInterrupted()) {
            try {
                takeQueuedItems();
                // Cycles without work are skipped, so an idle thread opens no connection.
                if (!inProgress.isEmpty()) {
                    executeThread();
                    cleanUp();
                }
            } catch (Exception e) {
                LOG.severe(String.format("Error in the work cycle of thread %d", getThreadId()), e);
            }
            try {
                sleep(getSleepingTime());
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Moves everything queued in toProcess to the end of inProgress.
     */
    private void takeQueuedItems() {
        synchronized (toProcess) {
            inProgress.addAll(toProcess);
            toProcess.clear();
        }
    }
}
