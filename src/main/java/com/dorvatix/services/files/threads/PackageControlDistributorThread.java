/*
 * Feeds the builder threads with packages of sessions whose files are waiting. The constructor
 * loads the accounts, runs cleanUp on package control for each account, then creates and starts
 * the builders as helpers. Each execute pass refreshes the accounts and estimates the free
 * capacity across the helpers. If any capacity is left, it fills each builder from every account
 * and marks the handed-over files IN_PROGRESS, both in the database and on the entity.
 */
package com.dorvatix.services.files.threads;

import com.dorvatix.base.ControllerThread;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.files.entities.FileControl;
import com.dorvatix.dao.files.entities.PackageControl;
import com.dorvatix.dao.files.entities.PageViewFiles;
import com.dorvatix.db.DBFactory;
import com.dorvatix.enums.FileStatus;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.PackageControlService;
import com.dorvatix.utils.Settings;

import java.sql.Connection;
import java.util.List;

/**
 * This thread gets packages of sessions with files that are not being processed
 * yet and gives them to the builder threads.
 *
 */
public class PackageControlDistributorThread extends ControllerThread<PackageControlBuilderThread> {

    private static final DILogger LOG = new DILogger(PackageControlDistributorThread.class.getName());

    AccountService accountService;
    PackageControlService packageControlService;

    public PackageControlDistributorThread(int threadId, PackageControlBuilderThread thread) {
        super(threadId, thread);
        accountService = new AccountService(threadId, false);
        try {
            // Load failures are swallowed here and in execute, so a failed refresh leaves no log
            // entry.
            accountService.updateAccountsFromLocalCopy();
        } catch (Exception ex) {
        }
        packageControlService = new PackageControlService(threadId, accountService);

        Connection conn = null;
        try {
            conn = DBFactory.openGlobalConnection();
            for (AccountInfo accountInfo : accountService.getAllAccountInfoList()) {
                DBInfo c = accountInfo.generateDBInfo();
                c.setConnection(conn);
                // Runs once per account before any builder starts, on one connection that is
                // closed in finally.
                packageControlService.cleanUp(c);
            }
        } catch (Exception e) {
            LOG.severe("Error while cleaning package control", e);
        } finally {
            DBFactory.close(conn);
        }
        // The bound is inclusive: with getFileThreads() = 4, ids 20000 to 20004 are used, which
        // makes five builders.
        int threadIdLimit = 20000 + Settings.getFileThreads();
        for (int i = 20000; i <= threadIdLimit; i++) {
            PackageControlBuilderThread builderThread = new PackageControlBuilderThread(i, accountService);
            helpers.add(builderThread);
            builderThread.start();
        }

    }

    @Override
    public int getPendingNumber() {
        return mainThread.getPendingFiles();
    }

    @Override
    public int getPendingLimit() {
        return 50;
    }

    @Override
    public int getQueueMinimun() {
        return 20;
    }

    @Override
    public int getSleepingTime() {
        return 10000;
    }

    @Override
    public void execute() {
        try {
            accountService.updateAccountsFromLocalCopy();
        } catch (Exception ex) {
        }
        // Capacity is 100 per configured file thread minus what the builders still hold. With 4
        // threads that is 400, and five helpers at 90 pending each give -50, so no fetch happens.
        int availableSpace = 100 * Settings.getFileThreads();
        for (PackageControlBuilderThread thread : helpers) {
            availableSpace -= thread.getPendingFiles();
        }
        if (availableSpace > 0) {
            Connection conn = null;
            try {
                conn = DBFactory.openGlobalConnection();
                // A DaoException from one builder's fetch ends the pass for the builders after it.
                for (PackageControlBuilderThread thread : helpers) {
                    checkThread(thread, conn);
                }
            } catch (BaseException e) {
                LOG.severe(e.getFullMessage());
            } catch (Exception ex) {
                LOG.severe("Error while getting package control", ex);
            } finally {
                DBFactory.close(conn);
            }
        }
    }

    private void checkThread(PackageControlBuilderThread thread, Connection conn) throws DaoException {
        // Per-builder quota: a builder holding 30 pending gets up to 70, taken account by account.
        int limit = 100 - thread.getPendingFiles();
        for (AccountInfo accountInfo : accountService.getAllAccountInfoList()) {
            DBInfo c = accountInfo.generateDBInfo();
            c.setConnection(conn);
            List<PackageControl> data = packageControlService.getFiles(limit, c);
            for (PackageControl d : data) {
                thread.add(d);
                for (PageViewFiles pv : d.getPageViews()) {
                    for (FileControl file : pv.getFiles()) {
                        if (file.getStatus() == FileStatus.WAITING) {
                            // Marking in the database keeps the next getFiles from returning the
                            // same files. The in-memory status is updated to match, since the
                            // package is already in the builder's queue.
                            packageControlService.markFileInUse(d.getSessionId(), pv.getPageViewId(), d.getWebsiteId(), file.getFile(), c);
                            file.setStatus(FileStatus.IN_PROGRESS);
                        }
                    }
                }
            }
            // The quota shrinks by packages, not files: if the first account returns 30 packages
            // against a limit of 70, the next account may return up to 40.
            limit -= data.size();
            if (limit <= 0) {
                break;
            }
        }

    }

    @Override
    public void checkMainThread() {
        // nothing to do for the moment
    }

    @Override
    public boolean getChildCondition() {
        boolean haveChildFree = false;
        for (PackageControlBuilderThread thread : helpers) {
            // True as soon as one builder holds nothing pending.
            if (thread.getPendingFiles() == 0) {
                haveChildFree = true;
                break;
            }
        }
        return haveChildFree;
    }

    @Override
    public List<PackageControlBuilderThread> checkIdleThreads() {
        // Returns every helper, busy or not.
        return helpers;
    }

}
