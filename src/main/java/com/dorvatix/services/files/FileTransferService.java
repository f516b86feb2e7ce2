/*
 * Moves journey, snapshot and resource data between this processor, a files web service reached
 * over HTTP, local folders and DAOs. Remote calls build REST-style paths from website, session and
 * page-view ids, and JSON replies are parsed with Jackson. Snapshot writes go to the HTML storage
 * DAO first and are then recorded by the package-control DAO. Resource saves write a file under
 * the journeys path at most once and record its size through the asset-link DAO on a global
 * connection opened for that call. Input files in the to-process folder are sorted, renamed with a
 * T marker for the calling thread and handed out in batches, while files that cannot be processed
 * are moved aside.
 */
package com.dorvatix.services.files;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BeanWithAutowire;
import com.dorvatix.base.WebserviceClient;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DBInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.dao.files.HTMLStorageDAO;
import com.dorvatix.dao.files.PackageCreationControlDAO;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.dao.filtering.entities.Session;
import com.dorvatix.db.DBFactory;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.exceptions.DaoException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.accounts.AccountService;
import com.dorvatix.services.config.ConfigService;
import com.dorvatix.services.files.beans.HTMLData;
import com.dorvatix.services.files.beans.JourneyData;
import com.dorvatix.services.files.beans.SnapshotData;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class FileTransferService extends BeanWithAutowire {
    /**
     * Default batch cap used when Settings.getFileNum() is not positive.
     */
    private static final int MAX_FILE_LIST_SIZE = 50;

    @Autowired(type = AutowiredType.SERVICE)
    AccountService accountService;

    @Autowired(type = AutowiredType.FILES)
    PackageCreationControlDAO packageControlDAO;

    /**
     * Not autowired; every constructor creates its own instance, and processFile reads the current
     * retry limit from it.
     */
    ConfigService configService;

    @Autowired
    AssetLinkDAO assetLinkDAO;

    private final static DILogger LOG = new DILogger(FileTransferService.class.getName());

    /**
     * Holds the constructor's thread id; the file-queue methods take their own threadId argument
     * instead.
     */
    int threadId;

    /**
     * Delegates with getThread set to true, so the instance gets the same client and config setup
     * as the two-argument form.
     */
    public FileTransferService(Integer threadId) {
        this(threadId, true);
        this.configService = new ConfigService();
    }

    public FileTransferService(Integer threadId, boolean getThread) {
        super(threadId);
        this.webserviceClient = new WebserviceClient();
        this.configService = new ConfigService();
        this.threadId = threadId;
    }

    /**
     * Takes the collaborators directly instead of relying on the autowired fields; the base class
     * receives thread id 0, and the threadId field keeps its default of 0.
     */
    public FileTransferService(AssetLinkDAO assetLinkDAO, AccountService accountService, WebserviceClient webserviceClient) {
        super(0);
        this.assetLinkDAO = assetLinkDAO;
        this.accountService = accountService;
        this.webserviceClient = webserviceClient;
        this.configService = new ConfigService();
    }

    WebserviceClient webserviceClient;

    @Autowired(type = AutowiredType.FILES)
    HTMLStorageDAO htmlStorageDAO;

    /**
     * Fetches the journey JSON from the account's file server. An empty body yields null, and a
     * ConnectException is logged and also yields null so the work can be retried later. Any other
     * failure, including a parse error, is wrapped in JourneyGeneratorException.
     */
    public JourneyData getJourney(String id, int websiteId, long sessionId, AccountInfo account) throws JourneyGeneratorException {
        try {
            String json = webserviceClient.get("http://" + account.getFileServer() + ":4567/getJourney/" + id +  "/" + websiteId + "/" + sessionId);
            if (json.equals("")) return null;

            ObjectMapper mapper = new ObjectMapper();
            // Lets the reply contain NaN or Infinity as numbers, which strict JSON parsing would
            // reject.
            mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
            return mapper.readValue(json, JourneyData.class);
        } catch (ConnectException e) {
            LOG.severe("Error while connecting to webservices, will retry later");
            return null;
        } catch (Exception e) {
            throw new JourneyGeneratorException(e);
        }
    }

    /**
     * The request is made outside the try block, so anything the client call throws is not
     * wrapped; only mapping failures become HTMLGetException.
     */
    public HTMLData getHTMLData(int websiteId, long sessionId, String date, long pageViewId, AccountInfo account) throws HTMLGetException {
        String json = webserviceClient.get("http://" + account.getFileServer() + ":4567/getJourneyHTML/" + websiteId + "/" + sessionId + "/" + pageViewId  +  "/" + date);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        try {
            return mapper.readValue(json, HTMLData.class);
        } catch (Exception e) {
            throw new HTMLGetException(e);
        }
    }

    public int getJourneySize(int websiteId, long sessionId, String date, AccountInfo account) {
        // Asks the configured files host rather than the account's server, and sends the trailing
        // 1 as a fixed path segment.
        String size = webserviceClient.get(Settings.getFilesWSHost() + "getJourneySize/" + websiteId + "/" + sessionId + "/" + date + "/" + "1");
        // The text reply is trimmed before parsing, so a trailing newline does not break
        // ProcessorUtils.parseInt.
        return ProcessorUtils.parseInt(size.trim());
    }

    /**
     * Same host and parsing as getJourneySize, keyed by the session's website id and session id.
     */
    public int getPageViewSize(Session session, long pageViewId, AccountInfo account) {
        String size = webserviceClient.get(Settings.getFilesWSHost() + "getPageViewSize/" + session.getWebsiteid() + "/" + session.getId() + "/" + pageViewId);
        return ProcessorUtils.parseInt(size.trim());
    }

    public void setJourneyFlag(int websiteId, long sessionId, int flag, AccountInfo account) {
        // The flag travels in the path, the body is empty and the reply is discarded.
        webserviceClient.post(Settings.getFilesWSHost() + "updateFlags/" + websiteId + "/" + sessionId + "/" + flag, "");
    }

    public void checkJourney(int websiteId, long sessionId, AccountInfo account) {
        webserviceClient.post(Settings.getFilesWSHost() + "checkJourney/" + websiteId + "/" + sessionId, "");
    }

    /**
     * Stores the HTML with the page-view id as its file name, then records it for packaging; if
     * addFile throws, nothing is recorded.
     */
    public void writeSnapshot(Integer websiteId, long sessionId, long pageViewId, String html, DBInfo dbInfo) throws DaoException {
        htmlStorageDAO.addFile(websiteId, sessionId, "" + pageViewId, html);
        packageControlDAO.save(sessionId, pageViewId, "" + pageViewId, websiteId, dbInfo);
    }

    public void saveSnapshotPatch(Integer websiteId, long sessionId, long pageViewId, String patchData, DBInfo dbInfo) throws DaoException {
        // The epoch-millis suffix keeps successive patches of one page view apart; e.g. page view
        // 42 saved at millis 1000 gives 42_1000.
        String fileName = pageViewId + "_" + Calendar.getInstance().getTimeInMillis();
        htmlStorageDAO.addFile(websiteId, sessionId, fileName, patchData);
        packageControlDAO.save(sessionId, pageViewId, fileName, websiteId, dbInfo);
    }
    public void removeSessionHTMLStorage(int websiteId, long sessionId) throws DaoException {
        htmlStorageDAO.deleteSessionStorage(websiteId, sessionId);
    }

    /**
     * Makes a GET to the saveResource path with a trailing 1 first. Only when that reply does not
     * parse as true does it record the split resource and then post the content. Boolean.valueOf
     * ignores case and treats null as false. A failure in either of those two steps is logged, not
     * thrown.
     */
    public void sendResource(String host, String date, String content, String fileName, int websiteId, DBInfo dbInfo) {
        String result = webserviceClient.get("http://" + host  + ":4567/saveResource/" + websiteId + "/" + date + "/" + fileName + "/1");
        if (!Boolean.valueOf(result)) {
            try {
                assetLinkDAO.saveSplitResource(websiteId, date, fileName, dbInfo);
                webserviceClient.apachePost("http://" + host  + ":4567/saveResource/" + websiteId + "/" + date + "/" + fileName, content);
            } catch (Exception e) {
                LOG.severe("Error wile saving splitted resource", e);
            }
        }
    }

    public boolean resourceExists(String date, String fileName, int websiteId) {
        // Uses the same layout that saveResource writes: journeys path, website id, resource,
        // date, then file name.
        String dir = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "resource" + File.separator + date;
        File resource = new File(dir + File.separator + fileName);
        return resource.exists();
    }

    /**
     * Writes the bytes only if the file does not exist yet, so the first content saved under a
     * name is kept. It then stores the file's on-disk length through the asset-link DAO. Every
     * exception is logged and swallowed.
     */
    public void saveResource(byte[] content, String date, String fileName, int websiteId) {
        String dir = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "resource" + File.separator + date;
        File fileDir = new File(dir);

        // Creates the dated folder before the existence check so that the later write has a parent
        // directory.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File resource = new File(dir + File.separator + fileName);

        DBInfo dbInfo = null;
        try {
            if (resource.exists()) {
                return;
            }
            AccountInfo account = accountService.getAccount(websiteId);
            dbInfo = account.generateDBInfo();
            // Opens a connection for this call only; the finally block closes it whenever dbInfo
            // was created.
            dbInfo.setConnection(DBFactory.openGlobalConnection());
            dbInfo.setWebsiteId(websiteId);
            FileOutputStream imageOutFile = new FileOutputStream(dir + File.separator + fileName);
            try {
                imageOutFile.write(content);
            } finally {
                imageOutFile.close();
            }
            resource = new File(dir + File.separator + fileName);
            // The length is read from disk after the stream is closed, so it matches the bytes
            // just written.
            assetLinkDAO.updateSplitResourceSize(date, fileName, resource.length(), dbInfo);
        } catch (Exception e) {
            LOG.severe("Error wile saving resource", e);
        } finally {
            if (dbInfo != null) {
                DBFactory.close(dbInfo.getConnection());
            }
        }
    }

    /**
     * Text version of saveResource with the same write-once rule and the same connection handling.
     * Unlike the byte version, it sets the website id on dbInfo only for split-database accounts.
     */
    public void saveResource(String content, String date, String fileName, int websiteId) {
        String dir = Settings.getJourneysPath() + File.separator + websiteId + File.separator + "resource" + File.separator + date;
        File fileDir = new File(dir);

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File resource = new File(dir + File.separator + fileName);

        DBInfo dbInfo = null;
        try {
            if(resource.exists()) {
                return;
            }

            AccountInfo account = accountService.getAccount(websiteId);
            dbInfo = account.generateDBInfo();
            dbInfo.setConnection(DBFactory.openGlobalConnection());

            ProcessorUtils.write(resource, content);
            resource = new File(dir + File.separator + fileName);

            if (account.isSplitDatabase()) {
                dbInfo.setWebsiteId(websiteId);
            }

            assetLinkDAO.updateSplitResourceSize(date, fileName, resource.length(), dbInfo);
        } catch (Exception e) {
            LOG.severe("Error wile saving resource", e);
        } finally {
            if (dbInfo != null) {
                DBFactory.close(dbInfo.getConnection());
            }
        }
    }

    /**
     * Counts the entries in the to-process folder that ProcessorFileFilter accepts.
     */
    public int getNumberOfPendingFiles() {
        File dirToProcess = new File(Settings.getDirToProcess());
        File[] arrayOfFiles = dirToProcess.listFiles(new ProcessorFileFilter());
        return arrayOfFiles.length;
    }

    /**
     * Claims the accepted files one at a time, in Pair order, through processFile until the batch
     * cap is reached. An IOException on one file is logged and the loop goes on to the next. Files
     * of read-only accounts are neither claimed nor moved.
     */
    public List<DataFile> getFilesForNextExecution(Integer threadId) {
        List<DataFile> listOfFiles = new ArrayList<>();
        File dirToProcess = new File(Settings.getDirToProcess());
        File[] arrayOfFiles = dirToProcess.listFiles(new ProcessorFileFilter());

        if (arrayOfFiles.length > 0) {
            Pair[] pairs = new Pair[arrayOfFiles.length];
            for (int i = 0; i < arrayOfFiles.length; i++) {
                pairs[i] = new Pair(arrayOfFiles[i]);
            }
            // Pair supplies the ordering, so files are claimed in that order rather than in
            // listFiles order, which the platform does not guarantee.
            Arrays.sort(pairs);

            for (int i = 0; i < arrayOfFiles.length; i++) {
                try {
                    File file = pairs[i].getFile();
                    boolean maxsizeReached = processFile(file, threadId, dirToProcess, listOfFiles);
                    if (maxsizeReached) return listOfFiles;
                } catch (IOException e) {
                    LOG.severe("error while getting files", e);
                }
            }
        }

        return listOfFiles;
    }

    /**
     * Deletes every file in the to-process folder that RetryFileFilter accepts for this thread id;
     * the delete results are ignored.
     */
    public void removeRetryFiles(int threadId) {
        File dirToProcess = new File(Settings.getDirToProcess());
        File[] arrayOfFiles = dirToProcess.listFiles(new RetryFileFilter(threadId));
        for (int i = 0 ; i < arrayOfFiles.length; i++) {
            arrayOfFiles[i].delete();
        }
    }

    /**
     * Reads the website id and retry count from the file, then either claims it or retires it.
     * With retries below the configured limit and a known account, a writable account gets the
     * file renamed with the T marker for this thread and added to the batch, keeping the original
     * name and retry count. A read-only account leaves the file in place. Otherwise the file is
     * moved with marker C under the cannot-process folder: to out-of-credit when there is no
     * account, and to retry-timeout when the retries are used up.
     */
    private boolean processFile(File file, int threadId, File dirToProcess, List<DataFile> listOfFiles) throws IOException {
        boolean maxsizeReached = false;
        DataFile source = new DataFile(file, threadId, false, file.getName());
        // Closed before the underlying file is renamed or moved.
        source.close();
        AccountInfo account = accountService.getAccount(source.getWebsiteId());

        // E.g. a fileNum of 0 gives a cap of 50, and a fileNum of 20 gives 20.
        int listSize = Settings.getFileNum() > 0 ? Settings.getFileNum() : MAX_FILE_LIST_SIZE;
        if (source.getNumRetries() < configService.getCurrentRetryNumber() && account != null) {
            if (!account.isReadOnlyDb()) {
                String original = file.getName();
                File newFile = new File(dirToProcess, DataFile.getNewFileName(file, "T", threadId));
                file.renameTo(newFile);
                DataFile result = new DataFile(newFile, threadId, false, original);
                result.setNumRetries(source.getNumRetries());

                listOfFiles.add(result);

                // The size check is on the caller's list, so files added in earlier calls count
                // toward the cap.
                if (listOfFiles.size() >= listSize) {
                    maxsizeReached = true;
                }

            }
        } else {
            String folder = Settings.getDirCannotProcess() + File.separator + source.getWebsiteId() + File.separator + ((account == null) ? "out-of-credit" : "retry-timeout");

            File unprocessed = new File(folder);
            if (!unprocessed.exists()) {
                unprocessed.mkdirs();
            }

            source.moveTo(folder, "C");
        }
        return maxsizeReached;
    }

    /**
     * Builds a SnapshotData for a working file and appends it. A name containing patches takes the
     * page-view id from the text before the first underscore and registers the text before the
     * first dot as a patch; e.g. 42_1000.patches gives id 42 and patch 42_1000. Returns true only
     * when the list size equals maxSize exactly.
     */
    private boolean processFile(int websiteId, File file, List<SnapshotData> listOfFiles, int maxSize) throws IOException {
        String fileName = file.getName();
        long pageViewId = 0;
        boolean isPatch = false;

        if (fileName.contains("patches")) {
            pageViewId = ProcessorUtils.parseLong(fileName.substring(0, fileName.indexOf("_")));
            isPatch = true;
        } else {
            // getName holds no separator, so indexOf gives -1 and the whole name is parsed; e.g.
            // 42 gives id 42.
            pageViewId = ProcessorUtils.parseLong(fileName.substring(fileName.indexOf(File.separator) + 1));
        }

        SnapshotData data = new SnapshotData(websiteId, pageViewId);
        if (isPatch) {
            data.addPatch(fileName.substring(0, fileName.indexOf(".")));
        }
        data.setFromWorking(true);
        data.setOriginalFileName(fileName);

        listOfFiles.add(data);

        return listOfFiles.size() == maxSize;
    }

    /**
     * Strips the pending-folder prefix from the path when it is present, then parses the website
     * id from the first path segment. For example, with folder /j/pending, the path
     * /j/pending/7/42 gives 7/42 and website id 7. An IOException is logged, and the list is then
     * left unchanged.
     */
    void prepareFile(String olderFile, List<SnapshotData> listOfFiles, int maxSize) {
        String folder = Settings.getJourneysFilesPath() + File.separator + "pending";
        int position = olderFile.contains(folder) ? folder.length() + 1 : 0;
        String substring = olderFile.substring(position);
        int websiteId = ProcessorUtils.parseInt(substring.substring(0, substring.indexOf(File.separator)));

        File file = new File(olderFile);

        try {
            processFile(websiteId, file, listOfFiles, maxSize);
        } catch (IOException e) {
            LOG.severe("error while preparing files", e);
        }
    }

    /**
     * Sends the MD5 of the local ISP and City .mmdb files to the update URL. A returned archive is
     * read as a gzip-compressed tar, each entry is extracted into the database folder, and the
     * archive is then deleted. A null file means the local copies are current. Any exception,
     * including a missing local file, is logged, and both streams are closed quietly in finally.
     */
    public void checkMaxMindFiles() {
        FileInputStream fis = null;
        TarArchiveInputStream tarInput = null;
        try {
            fis = new FileInputStream(new File(Settings.getMaxMindDBLocation() + File.separator + "GeoIP2-ISP.mmdb"));
            String ispMd5 = DigestUtils.md5Hex(fis);
            // Closed before fis is reassigned, because the finally block only reaches the last
            // stream.
            fis.close();

            fis = new FileInputStream(new File(Settings.getMaxMindDBLocation() + File.separator + "GeoIP2-City.mmdb"));
            String cityMd5 = DigestUtils.md5Hex(fis);
            fis.close();

            File maxMind = webserviceClient.getFile(Settings.getMaxMindUpdateURL() + "?ispMD5=" + ispMd5 + "&cityMD5=" + cityMd5, Settings.getMaxMindDBLocation());

            if (maxMind != null) {
                fis = new FileInputStream(maxMind);
                tarInput = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", new GZIPInputStream(fis));
                TarArchiveEntry currentEntry = tarInput.getNextTarEntry();

                File targetFolder = new File(Settings.getMaxMindDBLocation(), ".");
                while (currentEntry != null) {
                    File target = new File(Settings.getMaxMindDBLocation(), currentEntry.getName());
                    // Entries whose names resolve outside the database folder, e.g. through ../,
                    // are logged and skipped.
                    if (isInsideFolder(targetFolder, target)) {
                        OutputStream out = new FileOutputStream(target);
                        try {
                            // Copies only the current entry, since the tar stream ends each read
                            // at the entry boundary.
                            IOUtils.copy(tarInput, out);
                        } finally {
                            out.close();
                        }
                    } else {
                        LOG.severe("Skipping max mind archive entry outside of target folder: " + currentEntry.getName());
                    }
                    currentEntry = tarInput.getNextTarEntry();
                }

                maxMind.delete();
                tarInput.close();
            } else {
                LOG.forceLog("Maxmind files were up to date");
            }
        } catch (Exception e) {
            LOG.severe("Error on max mind file getter utils", e);
        } finally {
            IOUtils.closeQuietly(tarInput);
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. and symbolic links. The appended separator
     * stops a sibling such as /data2 from matching the base /data.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }
}
