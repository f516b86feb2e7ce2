/*
 * Runs queued PackageControl packages through a PackageControlService built for this thread's id,
 * logging timing for each pass. Packages arrive in the inherited inProgress list, which the
 * distributor fills with add. executeThread opens one global connection into conn and removes
 * packages from the front until the list is empty. cleanUp closes whatever connection conn last
 * held.
 */
package com.dorvatix.services.files.threads;

import com.dorvatix.base.ControlledThread;
import com.dorvatix.dao.files.entities.PackageControl;
import com.dorvatix.db.DBFactory;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.PackageControlService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * This thread is constantly processing files.
 *
 */
public class PackageControlBuilderThread extends ControlledThread<PackageControl> {

    int threadId;
    PackageControlService packageControlService;
    /**
     * Shared by executeThread, which replaces it on every pass, and cleanUp, which closes it.
     */
    Connection conn;

    private static final DILogger LOG = new DILogger(PackageControlBuilderThread.class.getName());

    public PackageControlBuilderThread(int threadId, AccountService accountService) {
        super();
        this.threadId = threadId;
        packageControlService = new PackageControlService(threadId, accountService);
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public int getSleepingTime() {
        return 10000;
    }

    @Override
    public void init(int threadId) {
        this.threadId = threadId;
        // All builders share this name; the threadId printed in the log lines is what tells them
        // apart.
        setName("PackageControlBuilder");
    }

    @Override
    public void executeThread() {
        // Counted before draining, so this is the number of sessions in the pass, while
        // totalNumber adds up the files inside them.
        int filesNumber = inProgress.size();
        long startTime = Calendar.getInstance().getTimeInMillis();
        if (filesNumber > 0) {
            LOG.forceLog(String.format("File thread %d started, have %d sessions", threadId, filesNumber));
        }
        int totalNumber = 0;
        try {
            // If opening the connection throws SQLException, the loop is skipped and the queued
            // packages stay in inProgress for the next pass.
            conn = DBFactory.openGlobalConnection();
            while (!inProgress.isEmpty()) {
                PackageControl control = inProgress.remove(0);
                totalNumber += control.checkInprogressFileNumber();
                try {
                    packageControlService.process(control, conn);
                } catch (BaseException e) {
                    LOG.severe(e.getFullMessage());
                }
            }
        } catch (SQLException ex) {
            LOG.severe("Error on file transfer thread", ex);
        }
        if (totalNumber > 0) {
            long totalTime = Calendar.getInstance().getTimeInMillis() - startTime;
            // Example: 5000 ms over 250 files gives 20.0 ms per file; the totalNumber > 0 guard
            // rules out a division by zero.
            double average = ((double) totalTime) / totalNumber;
            LOG.forceLog(String.format("File thread %d finished, total time for %d sessions (%d files): %d ms. Average per file: %f ms", threadId, filesNumber, totalNumber, totalTime, average));
        }
    }

    @Override
    public void cleanUp() {
        DBFactory.close(conn);
    }

    @Override
    public boolean getIdle() {
        // Never reports itself idle.
        return false;
    }

}
