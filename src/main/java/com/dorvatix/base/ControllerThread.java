package com.dorvatix.base;

import com.dorvatix.logging.DILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that feeds a main ControlledThread and a list of helper threads. Every
 * getSleepingTime() ms it tops up the main thread when its queue is below getQueueMinimun(),
 * calls execute() when the main thread holds more than getPendingLimit() items or
 * getChildCondition() says the helpers need work, and keeps the helpers checkIdleThreads()
 * returns. When interrupted it stops the main thread and every helper.
 *
 * @param <T> the type of the controlled threads
 */
public abstract class ControllerThread<T extends ControlledThread<?>> extends Thread {

    private static final DILogger LOG = new DILogger(ControllerThread.class.getName());

    /**
     * The controller's id; subclasses may use it as the id of the next helper they create.
     */
    protected int threadId;

    protected T mainThread;

    /**
     * Created here so that subclass constructors can add helpers straight away.
     */
    protected List<T> helpers = new ArrayList<T>();

    public ControllerThread(int threadId, T mainThread) {
        super();
        this.threadId = threadId;
        this.mainThread = mainThread;
    }

    /**
     * @return the number of items the main thread holds
     */
    public abstract int getPendingNumber();

    /**
     * @return the number of items above which the main thread counts as overloaded
     */
    public abstract int getPendingLimit();

    /**
     * @return the number of items below which the main thread is topped up
     */
    public abstract int getQueueMinimun();

    /**
     * @return the pause between checks, in milliseconds
     */
    public abstract int getSleepingTime();

    /**
     * Gives work to the helpers, or adds a helper.
     */
    public abstract void execute();

    /**
     * Gives work to the main thread when it has none.
     */
    public abstract void checkMainThread();

    /**
     * @return true when the helpers need work
     */
    public abstract boolean getChildCondition();

    /**
     * Stops the helpers that are no longer needed.
     *
     * @return the helpers to keep
     */
    public abstract List<T> checkIdleThreads();

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                if (getPendingNumber() < getQueueMinimun()) {
                    checkMainThread();
                }
                if (getPendingNumber() > getPendingLimit() || getChildCondition()) {
                    execute();
                }
                helpers = checkIdleThreads();
            } catch (Exception e) {
                LOG.severe(String.format("Error in controller thread %d", threadId), e);
            }
            try {
                sleep(getSleepingTime());
            } catch (InterruptedException e) {
                break;
            }
        }
        stopThreads();
    }

    /**
     * Stops the main thread and every helper: each ends after its current cycle, and a sleeping
     * one wakes up at once.
     */
    private void stopThreads() {
        List<T> threads = new ArrayList<T>(helpers);
        threads.add(mainThread);
        for (T thread : threads) {
            thread.sendStop();
            thread.interrupt();
        }
    }
}
