/*
 * Wraps one data file whose name carries a status letter, the collection time, the website id and
 * a server id, with an optional ".N" retry count. The constructor parses that name and opens the
 * file either for writing or for reading. Reads and writes go line by line, patch data is buffered
 * in memory per page view id, and moveTo renames the file with a new status letter and its retry
 * count. Equality and hash code depend only on the file name.
 */
package com.dorvatix.beans;

import com.dorvatix.logging.DILogger;
import com.dorvatix.utils.ProcessorUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DataFile {
    
    /**
     * One-letter status codes placed at the start of file names; getNewFileName prepends one, and
     * originalFile checks for the TO_PROCESS letter.
     */
    public static final String TO_PROCESS = "P";
    public static final String TO_WAIT = "W";
    public static final String TO_RETRY = "R";
    public static final String DONE = "D";
    public static final String CANNOT_PROCESS = "C";
    public static final String INPROGRESS = "T";
    public static final String ERROR = "E";
    
    private File file;
    private DataInputStream reader = null;
    private BufferedWriter writer = null;
    private BufferedInputStream input = null;
    private String collectionTime;
    private Integer websiteId;
    private int numRetries;
    private int numLines = 0;
    private int currentLine = 0;
    private int threadId;
    /**
     * patchBuffers, patchTimes and sessionIds share page view ids as keys and are all filled by
     * addPatchData.
     */
    private Map<String, String> patchBuffers;
    private Map<String, Integer> patchTimes;
    private Map<String, Long> sessionIds;

    /**
     * Created only when the file name splits into three parts; otherwise it stays null and
     * addRetry throws NullPointerException.
     */
    private Map<String, Integer> retries;
    private String collectionServerId;

    private boolean originalFile;

    private boolean isOldFile;

    private static final DILogger LOG = new DILogger(DataFile.class.getName());

    private DataFile(){};
    
    /**
     * Example: for "Pxyz__276__5620-abc.2" with the same original name, numRetries becomes 2,
     * collectionTime "xyz", websiteId 276 and collectionServerId "5620". A name without three "__"
     * parts returns early, with no stream opened and the parsed fields left null. A non-numeric
     * retry suffix throws NumberFormatException, and an original name with fewer than three parts
     * throws ArrayIndexOutOfBoundsException.
     */
    public DataFile(File f, int tId, boolean openForWriting, String originalFileName) throws IOException {
        
        this.file = f;
        this.threadId = tId;
        this.numRetries = 0;
        this.patchBuffers = new HashMap<>();
        this.patchTimes = new HashMap<>();
        this.sessionIds = new HashMap<>();
        String fileName = f.getName();
        
        String[] parts = fileName.split("\\.");
        if(parts.length > 1){
            fileName = parts[0];
            this.numRetries = Integer.parseInt(parts[1]);
        }
        
        parts = fileName.split("__");
        if(parts.length != 3){
            return;
        }
        
        // substring(1) removes the status letter.
        this.collectionTime = parts[0].substring(1);
        this.websiteId = ProcessorUtils.parseInt(parts[1]);
        this.originalFile = originalFileName.startsWith(TO_PROCESS);

        String[] id = originalFileName.split("__")[2].split("-");
        // With no "-" in the original name's third part, the id falls back to the current name's
        // third part cut at "_", so "TID3_99" gives "TID3".
        if(id.length == 1) {
            id = fileName.split("__")[2].split("_");
        }

        this.collectionServerId =  id[0];
        this.retries = new HashMap<>();

        // Writing creates or truncates the file; reading needs the file to exist, and with neither
        // stream open, getLine and getData return null and putLine does nothing.
        if(openForWriting){
            this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
        }else if(f.exists()){
            this.input = new BufferedInputStream(new FileInputStream(f));
            this.reader = new DataInputStream(input);
        }
    }
    
    public Integer getWebsiteId() {
        return websiteId;
    }

    public int getNumRetries() {
        return numRetries;
    }
    
    public void setNumRetries(int retries) {
        this.numRetries = retries;
    }
    
    public File getFilePointer() {
        return file;
    }
    
    /**
     * numLines counts only lines written through putLine, so a file opened for reading stays empty
     * by this test.
     */
    public boolean isEmpty() {
        return numLines == 0;
    }

    public int getNumLines() {
        return numLines;
    }

    public boolean isOriginalFile() {
        return this.originalFile;
    }
    
    /**
     * Adds a patch to the file's patch buffer for the specified page view id
     * @param pageViewId Page view id
     * @param sessionId Session id of the page view
     * @param pageViewTime Page view time, the minimum per page view is kept
     * @param patch Patch data
     */
    public void addPatchData(String pageViewId, long sessionId, int pageViewTime, String patch) {
        // Patches for the same page view are joined with newlines, the session id is overwritten
        // by the latest call, and the time keeps the minimum; times 50, 30 and 40 leave 30.
        String data = this.patchBuffers.get(pageViewId);
        if (data == null) {
            data = "";
        } else {
            data += "\n";
        }
        this.patchBuffers.put(pageViewId, data + patch);
        this.sessionIds.put(pageViewId, sessionId);

        Integer currentPatchTime = this.patchTimes.get(pageViewId);

        if (currentPatchTime == null || currentPatchTime > pageViewTime) {
            this.patchTimes.put(pageViewId, pageViewTime);
        }
    }
    
    /**
     * Returns a map of buffered patch data per page view id.
     * @return the patch buffers
     */
    public Map<String, String> getPatchData() {
        return this.patchBuffers;
    }

    /**
     * Returns a map of minimum patch times per page view id.
     * @return the patch times
     */
    public Map<String, Integer> getPatchTimes() {
        return this.patchTimes;
    }

    /**
     * Returns a map of session ids per page view id.
     * @return the session ids
     */
    public Map<String, Long> getSessionIds() {
        return this.sessionIds;
    }

    public void close(){
        try {
            if(writer != null){
                writer.close();
            }
            // Both streams are closed because reader wraps input; any IOException from closing is
            // ignored.
            if(reader != null){
                input.close();
                reader.close();
            }
        } catch (IOException ex) {}
    }
    
    /**
     * Each line is flushed straight away, and numLines grows only after a successful write; a null
     * line is skipped.
     */
    public void putLine(String line) {
        if(writer != null && line != null){
            try {
                writer.write(line);
                writer.newLine();
                writer.flush();
                numLines++;
            } catch (IOException e) {
                LOG.error("Exception on putLine(String line) method of DataFile", e);
            }
        }
    }
    public String getLine(){
        if(reader != null){
            try {
                // Counted before reading, so the end-of-stream call and failed reads are counted
                // too. readLine turns each byte into one char, so the line is decoded as UTF-8 here.
                currentLine++;
                String line = reader.readLine();
                return line == null ? null : new String(line.getBytes("ISO-8859-1"), "UTF-8");
            } catch (IOException e) {
                LOG.error("Exception on getLine() method of DataFile", e);
                return null;
            }
        }
        return null;
    }

    public String getData(int size){
        if(reader != null){
            try {
                byte[] buf = new byte[size];
                // A single read may return fewer than size bytes even before the end of the file;
                // that case gives null, and a negative size throws NegativeArraySizeException.
                if(reader.read(buf, 0, size) == size) {
                    return new String(buf, "UTF-8");
                }else {
                    return null;
                }
            } catch (IOException e) {
                LOG.error("Exception on getData method of DataFile", e);
                return null;
            }
        }
        return null;
    }
    
    public void moveTo(String dir, String type) {
        // The new name keeps the retry count as a ".N" suffix, so the constructor can read
        // numRetries back from it.
        String fileName = DataFile.getNewFileName(file, type, threadId, numRetries);
        Path movefrom = this.file.toPath();
        File f = new File(dir+File.separator+fileName);
        try {
            // An empty target is created first and then replaced by the move; an IOException is
            // logged, not thrown, and leaves the file in place.
            if(!f.exists()) {
                f.createNewFile();
            }
            Path target = f.toPath();
            Files.move(movefrom, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("Exception on moveTo method of DataFile", e);
        }
    }

    public void delete(){
        file.delete();
    }
    
    /**
     * Example: type "D", thread 3 and file "Pxyz__276__id" give "D" + yyyyMMdd-HHmm +
     * "__276__TID3_" + current milliseconds; the third part is always rebuilt from the thread and
     * the time, and a name without three parts gives null.
     */
    public static String getNewFileName(File f, String type, int threadId){
        
        String[] parts = f.getName().split("__");
        if(parts.length != 3){
            return null;
        }
        
        Date d = new Date();
        String date = new SimpleDateFormat("yyyyMMdd-HHmm").format(d);
        return type + date + "__" + parts[1] + "__TID"+threadId+"_" + d.getTime();
    }

    /**
     * The result keeps only the old third part after the ERROR letter and the date, so it has two
     * "__" parts rather than three.
     */
    public static String getNewDiscardFileName(File f){

        String[] parts = f.getName().split("__");
        if(parts.length != 3){
            return null;
        }

        Date d = new Date();
        String date = new SimpleDateFormat("yyyyMMdd").format(d);
        return ERROR + date + "__" + parts[2];
    }

    public static String getNewFileName(File f, String type, int threadId, int numRetries){
        return getNewFileName(f, type, threadId) + "." + numRetries;
    }

    /**
     * A code starts at 1 on its first call and goes up by one on each later call.
     */
    public void addRetry(String retryCode) {
        int value = 0;

        if(retries.containsKey(retryCode)) {
            value = retries.get(retryCode);
        }

        retries.put(retryCode, ++value);
    }

    public String getCollectionServerId() {
        return collectionServerId;
    }

    public Map<String, Integer> getRetries() {
        return retries;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public int getCurrentLine() {
        return currentLine;
    }

    public boolean isOldFile() {
        return isOldFile;
    }

    public void setOldFile(boolean oldFile) {
        isOldFile = oldFile;
    }

    /**
     * Only the name is compared, not the directory, so the same name in two directories counts as
     * equal; hashCode uses the same name to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {

        if(o instanceof DataFile) {
            DataFile f = (DataFile)o;

            return f.file.getName().equals(this.file.getName());
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + Objects.hashCode(this.file.getName());
        return hash;
    }
}
