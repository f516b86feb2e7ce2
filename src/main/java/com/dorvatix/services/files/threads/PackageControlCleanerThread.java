/*
 * Once a minute, removes finished files for every account known at construction, using one global
 * connection per sweep. The constructor loads the account list from the local copy and ignores any
 * failure. run never reloads the list, so each sweep covers only those accounts.
 */
package com.dorvatix.services.files.threads;

import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.db.DBFactory;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.FileHandler;
import com.dorvatix.services.files.PackageControlService;

import java.sql.Connection;

/**
 * This thread removes the finished files of every account once a minute.
 *
 */
public class PackageControlCleanerThread extends Thread {

    FileHandler fileHandler;
    PackageControlService packageControlService;
    AccountService accountService;

    private static final DILogger LOG = new DILogger(PackageControlCleanerThread.class.getName());

    public PackageControlCleanerThread(int threadId) {
        super();
        fileHandler = new FileHandler(threadId);
        // Built without an account service; only removeFinishedFiles is called on it here.
        packageControlService = new PackageControlService(threadId, null);
        accountService = new AccountService(threadId, false);
        try {
            accountService.updateAccountsFromLocalCopy();
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Connection conn = null;
            try {
                // An exception from any account ends the sweep for the accounts after it; finally
                // still closes the connection.
                conn = DBFactory.openGlobalConnection();
                for (AccountInfo accountInfo : accountService.getAllAccountInfoList()) {
                    DBInfo info = accountInfo.generateDBInfo();
                    info.setConnection(conn);
                    packageControlService.removeFinishedFiles(info);
                }
            } catch (Exception e) {
                LOG.severe("Exception on remove old files thread run", e);
            } finally {
                DBFactory.close(conn);
            }
            try {
                // 60000 ms, one minute between sweeps, counted after the sweep ends.
                Thread.sleep(1000 * 60);
            } catch (InterruptedException ex) {
                LOG.severe("Interruption in remove old files thread run", ex);
                // Keeps the interrupt so the loop ends on shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }

}
