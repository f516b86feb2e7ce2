/*
 * Keeps a pool of DynamicProcessorThread helpers supplied with files from a FileTransferService.
 * The constructor starts the first helpers. execute gives a new batch to each helper that has
 * nothing queued or pending, and while the pool is under its maximum and files are waiting, it
 * starts one more helper. checkMainThread refills the main thread when its queue is empty, and
 * checkIdleThreads stops idle helpers above the minimum.
 */
package com.dorvatix.services.processor;

import com.dorvatix.base.ControllerThread;
import com.dorvatix.beans.DataFile;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.config.ConfigService;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.utils.Settings;

import java.util.ArrayList;
import java.util.List;

public class ProcessorControllerThread extends ControllerThread<DynamicProcessorThread>{
    /**
     * One less than the configured count: with a setting of 4, the constructor starts 3 helpers,
     * numbered 2, 3 and 4.
     */
    private static final int NUM_THREADS = Settings.getNumThreads() - 1;
    private static final int MAX_NUM_THREADS = Settings.getMaxThreads();
    private static final int MIN_NUM_THREADS = Settings.getMinThreads();
    private static final DILogger LOG = new DILogger(ProcessorControllerThread.class.getName());
    FileTransferService fileTransferService;
    ConfigService configService;

    public ProcessorControllerThread (int threadId, DynamicProcessorThread thread) {
        super(threadId, thread);
        this.fileTransferService = new FileTransferService(threadId, false);
        this.configService = new ConfigService();
        for (int i = 1; i <= NUM_THREADS; i++) {
            DynamicProcessorThread t = new DynamicProcessorThread(i + 1);
            helpers.add(t);
            t.start();
        }
    }

    @Override
    public int getPendingNumber() {
        return mainThread.getFilesInQueue();
    }

    @Override
    public int getPendingLimit() {
        return 50;
    }

    @Override
    public int getQueueMinimun() {
        return 5;
    }

    @Override
    public int getSleepingTime() {
        return 10000;
    }

    @Override
    public void execute() {
        for (DynamicProcessorThread thread : helpers) {
            // Only a helper with an empty queue and no pending files gets a batch, so work is not
            // piled onto helpers that are still busy.
            if (thread.getFilesInQueue() == 0 && thread.getPendingFiles() == 0 && fileTransferService.getNumberOfPendingFiles() > 0) {
                addFiles(thread, false);
            }
        }
        // At most one helper is added per call. It is filled before start so it begins with a
        // batch, and threadId is then increased so the next new helper gets the next id.
        if (helpers.size() < MAX_NUM_THREADS && fileTransferService.getNumberOfPendingFiles() > 0) {
            DynamicProcessorThread tempthread = new DynamicProcessorThread(threadId);
            addFiles(tempthread, true);
            tempthread.start();
            helpers.add(tempthread);
            threadId++;
        }
    }

    @Override
    public void checkMainThread() {
        if (getPendingNumber() == 0) {
            addFiles(mainThread, false);
        }
    }

    @Override
    public boolean getChildCondition() {
        // True while the main thread is blocked on a monitor or the transfer service still holds
        // pending files.
        return mainThread.getState().equals(Thread.State.BLOCKED) || fileTransferService.getNumberOfPendingFiles() > 0;
    }

    private synchronized void addFiles(DynamicProcessorThread thread, boolean newThread) {
        List<DataFile> files = fileTransferService.getFilesForNextExecution(thread.getThreadId());
        for (DataFile data : files) {
            thread.add(data);
        }
    }

    /**
     * Keeps busy helper threads and at least the minimum number of threads;
     * the remaining idle ones are stopped and dropped from the returned list.
     */
    @Override
    public List<DynamicProcessorThread> checkIdleThreads() {
        List<DynamicProcessorThread> newHelpers = new ArrayList<>();
        // Below the minimum, the current list is returned unchanged and no helper is stopped.
        if (helpers.size() < MIN_NUM_THREADS) {
            newHelpers = helpers;
        } else {
            for (DynamicProcessorThread thread : helpers) {
                if (!thread.getIdle()){
                    newHelpers.add(thread);
                } else {
                    // The minimum also counts busy helpers already kept, so list order matters:
                    // with a minimum of 2 and helpers idle A, busy B, idle C, A and B stay and C
                    // is stopped.
                    if (newHelpers.size() < MIN_NUM_THREADS) {
                        newHelpers.add(thread);
                    } else {
                        thread.sendStop();
                        LOG.forceLog(String.format("Processor thread with id %d has been marked as idle/blocked and it will be removed", thread.getThreadId()));
                    }
                }
            }
        }
        return newHelpers;
    }
}
