package com.dorvatix.services.files;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.files.HTMLStorageDAO;
import com.dorvatix.dao.files.PackageCreationControlDAO;
import com.dorvatix.dao.files.entities.FileControl;
import com.dorvatix.dao.files.entities.PackageControl;
import com.dorvatix.dao.files.entities.PageViewFiles;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.FileStatus;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.files.beans.SnapshotData;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Packages the stored snapshots and patches per session through the package control: waiting
 * files are handed out grouped by session, packaged into the session's package, marked finished
 * and then removed from the pending storage.
 */
public class PackageControlService extends BeanWithAutowire {

    // Finished rows read per query when removing finished files.
    private static final int REMOVE_BATCH = 1000;

    @Autowired(type = AutowiredType.FILES)
    PackageCreationControlDAO packageControlDAO;

    @Autowired(type = AutowiredType.FILES)
    HTMLStorageDAO htmlStorageDAO;

    @Autowired(type = AutowiredType.SERVICE)
    FileTransferService fileTransferService;

    JourneyGeneratorService journeyGeneratorService;

    AccountService accountService;

    public PackageControlService(int threadId, AccountService accountService) {
        super(threadId);
        this.accountService = accountService;
        this.journeyGeneratorService = new JourneyGeneratorService(threadId);
    }

    /**
     * Builds the session's package from its claimed (IN_PROGRESS) files, then marks them
     * FINISHED. The rows are read and changed in the account database over the given connection.
     */
    public void process(PackageControl control, Connection conn) throws BaseException {
        int websiteId = control.getWebsiteId();
        long sessionId = control.getSessionId();
        AccountInfo account = accountService.getAccountFromFullList(websiteId);
        if (account == null) {
            throw new JourneyGeneratorException(new IllegalStateException("No account for website " + websiteId + ", session " + sessionId + " not packaged"));
        }
        DBInfo c = account.generateDBInfo();
        c.setConnection(conn);
        if (account.isSplitDatabase()) {
            c.setWebsiteId(websiteId);
        }

        int fileNumber = control.checkInprogressFileNumber();
        List<SnapshotData> files = new ArrayList<SnapshotData>();
        for (PageViewFiles pageView : control.getPageViews()) {
            for (FileControl file : pageView.getFiles()) {
                if (file.getStatus() == FileStatus.IN_PROGRESS) {
                    fileTransferService.prepareFile(htmlStorageDAO.getFilePath(websiteId, sessionId, file.getFile()), files, fileNumber);
                }
            }
        }
        if (files.isEmpty()) {
            return;
        }
        journeyGeneratorService.addToPackage(websiteId, sessionId, files);

        for (PageViewFiles pageView : control.getPageViews()) {
            for (FileControl file : pageView.getFiles()) {
                if (file.getStatus() == FileStatus.IN_PROGRESS) {
                    packageControlDAO.markFinished(sessionId, pageView.getPageViewId(), websiteId, file.getFile(), c);
                }
            }
        }
    }

    /**
     * Up to limit waiting files, oldest first, grouped by session and page view.
     */
    public List<PackageControl> getFiles(int limit, DBInfo c) throws DaoException {
        Map<String, PackageControl> packages = new LinkedHashMap<String, PackageControl>();
        for (FileControl file : packageControlDAO.getFilesWithState(FileStatus.WAITING, limit, c)) {
            String key = file.getWebsiteId() + "_" + file.getSessionId();
            PackageControl control = packages.get(key);
            if (control == null) {
                control = new PackageControl(file.getSessionId(), file.getWebsiteId());
                packages.put(key, control);
            }
            control.addFile(file);
        }
        return new ArrayList<PackageControl>(packages.values());
    }

    public void markFileInUse(long sessionId, long pageViewId, int websiteId, String file, DBInfo c) throws DaoException {
        packageControlDAO.markInUse(sessionId, pageViewId, websiteId, file, c);
    }

    /**
     * Gives the files left IN_PROGRESS by a stopped run back to the waiting queue.
     */
    public void cleanUp(DBInfo c) throws DaoException {
        packageControlDAO.resetInProgress(c);
    }

    /**
     * Deletes the packaged files from the pending storage and their control rows. The file goes
     * first, so a failure leaves the row to retry on the next pass.
     */
    public void removeFinishedFiles(DBInfo info) throws DaoException {
        List<FileControl> finished;
        do {
            finished = packageControlDAO.getFilesWithState(FileStatus.FINISHED, REMOVE_BATCH, info);
            for (FileControl file : finished) {
                htmlStorageDAO.deleteFile(file.getWebsiteId(), file.getSessionId(), file.getFile());
                packageControlDAO.deleteFinished(file.getId(), info);
            }
        } while (finished.size() == REMOVE_BATCH);
    }
}
