package com.dorvatix.dao.files;

import com.dorvatix.exceptions.DaoException;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Storage of the page snapshots and patches waiting to be packaged, as files under
 * <journeys files path>/pending/<websiteId>/<sessionId>/. A snapshot is stored under its page view
 * id, a patch batch ("<pageViewId>_<millis>") with a ".patches" suffix. Methods take the stored
 * name as given to addFile.
 */
public class HTMLStorageDAO {

    private static final String PATCH_SUFFIX = ".patches";

    public HTMLStorageDAO(Integer threadId) {
    }

    public void addFile(Integer websiteId, long sessionId, String fileName, String content) throws DaoException {
        try {
            File file = new File(getFilePath(websiteId, sessionId, fileName));
            Files.createDirectories(file.getParentFile().toPath());
            ProcessorUtils.write(file, content);
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    public void deleteSessionStorage(int websiteId, long sessionId) throws DaoException {
        try {
            FileUtils.deleteDirectory(getSessionFolder(websiteId, sessionId));
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The content of a stored file, or null when it is not stored (any more).
     */
    public String readFile(int websiteId, long sessionId, String fileName) throws DaoException {
        File file = new File(getFilePath(websiteId, sessionId, fileName));
        if (!file.exists()) {
            return null;
        }
        try {
            return ProcessorUtils.read(file);
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Deletes a stored file, and the session folder once it is empty.
     */
    public void deleteFile(int websiteId, long sessionId, String fileName) throws DaoException {
        try {
            File file = new File(getFilePath(websiteId, sessionId, fileName));
            Files.deleteIfExists(file.toPath());
            String[] left = file.getParentFile().list();
            if (left != null && left.length == 0) {
                file.getParentFile().delete();
            }
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The path of a stored file, written as FileTransferService's prepareFile reads it.
     */
    public String getFilePath(int websiteId, long sessionId, String fileName) {
        return getSessionPath(websiteId, sessionId) + File.separator + (fileName.contains("_") ? fileName + PATCH_SUFFIX : fileName);
    }

    public File getSessionFolder(int websiteId, long sessionId) {
        return new File(getSessionPath(websiteId, sessionId));
    }

    private String getSessionPath(int websiteId, long sessionId) {
        return Settings.getJourneysFilesPath() + File.separator + "pending" + File.separator + websiteId + File.separator + sessionId;
    }
}
