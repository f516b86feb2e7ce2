package com.dorvatix.dao.files;

import com.dorvatix.beans.DBInfo;
import com.dorvatix.dao.files.entities.FileControl;
import com.dorvatix.dao.filtering.GenericFilterDAO;
import com.dorvatix.enums.FileStatus;
import com.dorvatix.exceptions.DaoException;

import java.util.List;

/**
 * DAO for da_package_creation_control, one row per stored snapshot or patch file with its
 * packaging state: WAITING when stored, IN_PROGRESS once claimed for a builder, FINISHED once
 * packaged.
 */
public class PackageCreationControlDAO extends GenericFilterDAO<FileControl> {

    public PackageCreationControlDAO(Integer threadId) {
        super(threadId);
    }

    @Override
    public Class<FileControl> getGenericClass() {
        return FileControl.class;
    }

    /**
     * Registers a stored file as waiting to be packaged. A file stored again under the same name
     * (its content was rewritten) waits again.
     */
    public void save(long sessionId, long pageViewId, String fileName, Integer websiteId, DBInfo c) throws DaoException {
        executeUpdate("INSERT INTO #propertydb#.da_package_creation_control "
                + "(sessionid, pageviewid, websiteid, file, status, created, updated) VALUES (?, ?, ?, ?, ?, NOW(), NOW()) "
                + "ON DUPLICATE KEY UPDATE status = VALUES(status), updated = VALUES(updated)",
                c, sessionId, pageViewId, websiteId, fileName, FileStatus.WAITING);
    }

    public int getNumberOfItemsWithState(FileStatus state, DBInfo c) throws DaoException {
        return (int) getLongResult("SELECT COUNT(*) FROM #propertydb#.da_package_creation_control WHERE status = ?", c, state);
    }

    /**
     * Up to limit rows in the state, oldest first.
     */
    public List<FileControl> getFilesWithState(FileStatus state, int limit, DBInfo c) throws DaoException {
        return getSQLQueryResult("SELECT * FROM #propertydb#.da_package_creation_control WHERE status = ? ORDER BY id LIMIT ?", c, state, limit);
    }

    /**
     * Claims a waiting file for a builder (WAITING to IN_PROGRESS).
     */
    public void markInUse(long sessionId, long pageViewId, int websiteId, String file, DBInfo c) throws DaoException {
        changeState(sessionId, pageViewId, websiteId, file, FileStatus.WAITING, FileStatus.IN_PROGRESS, c);
    }

    /**
     * Marks a claimed file as packaged (IN_PROGRESS to FINISHED). A file stored again meanwhile is
     * WAITING and stays so.
     */
    public void markFinished(long sessionId, long pageViewId, int websiteId, String file, DBInfo c) throws DaoException {
        changeState(sessionId, pageViewId, websiteId, file, FileStatus.IN_PROGRESS, FileStatus.FINISHED, c);
    }

    /**
     * Gives the files claimed by a run that stopped back to the waiting queue.
     */
    public void resetInProgress(DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_package_creation_control SET status = ?, updated = NOW() WHERE status = ?",
                c, FileStatus.WAITING, FileStatus.IN_PROGRESS);
    }

    /**
     * Deletes the row if it is still FINISHED.
     */
    public void deleteFinished(long id, DBInfo c) throws DaoException {
        executeUpdate("DELETE FROM #propertydb#.da_package_creation_control WHERE id = ? AND status = ?", c, id, FileStatus.FINISHED);
    }

    private void changeState(long sessionId, long pageViewId, int websiteId, String file, FileStatus from, FileStatus to, DBInfo c) throws DaoException {
        executeUpdate("UPDATE #propertydb#.da_package_creation_control SET status = ?, updated = NOW() "
                + "WHERE websiteid = ? AND sessionid = ? AND pageviewid = ? AND file = ? AND status = ?",
                c, to, websiteId, sessionId, pageViewId, file, from);
    }
}
