package com.dorvatix.services.files;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.dao.files.HTMLStorageDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.services.files.beans.JourneyData;
import com.dorvatix.services.files.beans.SnapshotData;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Writes the session packages: one JSON file per session,
 * <journeys files path>/<websiteId>/<sessionId>.json, holding the session's page views with
 * their snapshots and patches (the JSON of JourneyData):
 * <pre>
 * {"sessionId": 345, "websiteId": 7, "pageViews": [
 *   {"pageViewId": 12, "snapshot": "&lt;html&gt;...",
 *    "patches": [{"name": "12_1700000000000", "data": "..."}, ...]}, ...]}
 * </pre>
 * Page views keep the order in which they were first packaged; a page view's patches are ordered
 * by the time in their names. The snapshot is null while only patches have been packaged. A package
 * that exists gets the new page views and patches added; a snapshot packaged again replaces the
 * earlier one.
 */
public class JourneyGeneratorService extends BeanWithAutowire {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Builders may package new files of one session at the same time; a session always maps to
    // the same lock.
    private static final Object[] LOCKS = new Object[64];

    static {
        for (int i = 0; i < LOCKS.length; i++) {
            LOCKS[i] = new Object();
        }
    }

    @Autowired(type = AutowiredType.FILES)
    HTMLStorageDAO htmlStorageDAO;

    public JourneyGeneratorService(Integer threadId) {
        super(threadId);
    }

    public static File getPackageFile(int websiteId, long sessionId) {
        return new File(Settings.getJourneysFilesPath() + File.separator + websiteId + File.separator + sessionId + ".json");
    }

    /**
     * Adds the stored files to the session's package, creating the package when there is none.
     * Files no longer stored (their session storage was removed) are left out.
     */
    public void addToPackage(int websiteId, long sessionId, List<SnapshotData> files) throws JourneyGeneratorException {
        File packageFile = getPackageFile(websiteId, sessionId);
        synchronized (LOCKS[Math.floorMod(sessionId, LOCKS.length)]) {
            try {
                JourneyData journey = packageFile.exists() ? MAPPER.readValue(packageFile, JourneyData.class) : new JourneyData(sessionId, websiteId);
                boolean changed = false;
                for (SnapshotData file : files) {
                    if (file.getPatches().isEmpty()) {
                        String html = htmlStorageDAO.readFile(websiteId, sessionId, file.getOriginalFileName());
                        if (html != null) {
                            journey.getOrAddPageView(file.getPageViewId()).setSnapshot(html);
                            changed = true;
                        }
                    }
                    for (String patch : file.getPatches()) {
                        String data = htmlStorageDAO.readFile(websiteId, sessionId, patch);
                        if (data != null) {
                            journey.getOrAddPageView(file.getPageViewId()).addPatch(patch, data);
                            changed = true;
                        }
                    }
                }
                if (!changed) {
                    return;
                }
                ProcessorUtils.writeAtomically(packageFile, MAPPER.writeValueAsString(journey));
            } catch (IOException | DaoException e) {
                throw new JourneyGeneratorException(e);
            }
        }
    }
}
