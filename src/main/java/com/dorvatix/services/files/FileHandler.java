package com.dorvatix.services.files;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.filtering.JourneyFavoritesDAO;
import com.dorvatix.dao.files.HTMLStorageDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

/**
 * Keeps favourite sessions: their files are copied to
 * <journeys files path>/favourites/<websiteId>/<sessionId>/, out of reach of the cleanup of
 * pending files and packages, and the favourite is recorded in the account database.
 */
public class FileHandler extends BeanWithAutowire {

    @Autowired
    JourneyFavoritesDAO journeyFavoritesDAO;

    @Autowired(type = AutowiredType.FILES)
    HTMLStorageDAO htmlStorageDAO;

    private static final DILogger LOG = new DILogger(FileHandler.class.getName());

    public FileHandler(Integer threadId) {
        super(threadId);
    }

    /**
     * Copies the session's pending files and then its package, so a file packaged and removed in
     * between is in the copied package.
     */
    public void moveFileToFavourite(int websiteId, long sessionId, AccountInfo account, DBInfo c) throws DaoException {
        File favourites = new File(Settings.getJourneysFilesPath() + File.separator + "favourites" + File.separator + websiteId + File.separator + sessionId);
        try {
            Files.createDirectories(favourites.toPath());
            File[] pending = htmlStorageDAO.getSessionFolder(websiteId, sessionId).listFiles();
            if (pending != null) {
                for (File file : pending) {
                    copy(file, favourites);
                }
            }
            copy(JourneyGeneratorService.getPackageFile(websiteId, sessionId), favourites);
        } catch (IOException e) {
            throw new DaoException(e);
        }
        journeyFavoritesDAO.save(websiteId, sessionId, c);
    }

    // A file that is gone (removed once packaged, or never written) is not copied.
    private void copy(File file, File folder) throws IOException {
        try {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchFileException e) {
            LOG.info("Favourite file not copied, it is gone: " + file.getPath());
        }
    }
}
