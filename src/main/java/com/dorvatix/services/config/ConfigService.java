/*
 * Reports database connection load and finds resource files by extension, copying them out of the
 * application jar when they are not on disk. Each static method opens, queries and closes its own
 * connection, and haveEnoughConnections calls getNumberOfConnections, so two connections are open
 * at the same time. The file lookups ask the class loader for a resource path and list matching
 * files if it is a directory. Otherwise they pass the URL to getFilesFromJar, which writes each
 * matching jar entry into the temp directory through extractFile and returns the written files.
 */
package com.dorvatix.services.config;

import com.dorvatix.db.DBFactory;
import com.dorvatix.exceptions.BaseException;
import com.dorvatix.logging.DILogger;
import com.dorvatix.services.crypto.EncryptionService;
import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ConfigService {

    int pendingFiles;
    Date last;

    private final static DILogger LOG = new DILogger(ConfigService.class.getName());
    /**
     * Returns true when connected threads, as a percentage of the server's max_connections, are
     * below Settings.getConnectionLimit(). For example, 45 connected out of 150 gives 30.0, so the
     * result is true for a limit of 50. If no max_connections row is read, maxConnections stays 0
     * and the division yields Infinity or NaN, and both compare false.
     */
    public static boolean haveEnoughConnections() throws BaseException {
        Connection con = null;
        PreparedStatement sql = null;
        ResultSet rs = null;
        try {
            con = DBFactory.openGlobalConnection();
            // Column 2 holds the value. The pattern also matches other variables (MariaDB's
            // extra_max_connections), so only the max_connections row is read.
            sql = con.prepareStatement("SELECT * FROM information_schema.global_variables WHERE variable_name like '%max_connections%'");
            rs = sql.executeQuery();
            int maxConnections = 0;
            if (rs != null) {
                while (rs.next()) {
                    if ("max_connections".equalsIgnoreCase(rs.getString(1))) {
                        maxConnections = ProcessorUtils.parseInt("" + rs.getObject(2));
                    }
                }
            }
            int totalConnections = ConfigService.getNumberOfConnections();
            double perc = (100.0 * totalConnections / maxConnections);
            return perc < Settings.getConnectionLimit();
        } catch (SQLException ex) {
            throw new BaseException(ex);
        } finally {
            DBFactory.close(rs);
            DBFactory.close(sql);
            DBFactory.close(con);
        }
    }

    /**
     * Reads Threads_connected from SHOW STATUS on a connection opened with the configured URL and
     * credentials. The value is in column 2, the last row read wins, and 0 is returned when no row
     * comes back.
     */
    public static int getNumberOfConnections() throws BaseException {
        Connection con = null;
        PreparedStatement sql = null;
        ResultSet rs = null;
        try {
            con = DBFactory.openGlobalConnection(Settings.getDbUrl(), Settings.getDbUsername(), Settings.getDbPassword());
            sql = con.prepareStatement("SHOW STATUS WHERE `variable_name` = 'Threads_connected'");
            rs = sql.executeQuery();
            int connections = 0;
            if (rs != null) {
                while (rs.next()) {
                    connections = ProcessorUtils.parseInt("" + rs.getObject(2));
                }
            }
            return connections;
        } catch (SQLException ex) {
            throw new BaseException(ex);
        } finally {
            DBFactory.close(rs);
            DBFactory.close(sql);
            DBFactory.close(con);
        }
    }

    public int getCurrentRetryNumber() {
        return Settings.getMaxRetries();
    }

    /**
     * Finds the file named fileName.extension under the class-loader resource path, or returns
     * null when none matches. The resource is listed as a directory first by its raw path and then
     * by its URI. The URI listing replaces the first when it succeeds, and an exception there is
     * swallowed, so the earlier listing stands.
     */
    public File getFileFromJar(String path, String fileName, String extension) throws IOException {
        File dir = null;
        File[] files = null;
        URL url = EncryptionService.class.getClassLoader().getResource(path);
        try {
            dir = new File(url.getPath());
            files = dir.listFiles(new FileExtensionFilter(extension));
            dir = new File(url.toURI());
            files = dir.listFiles(new FileExtensionFilter(extension));
        } catch (Exception ex) {

        }
        if (files == null || files.length == 0) {
            String jarPath = url.toString();
            // Here url.toString() has a form like jar:file:/opt/app/app.jar!/keys, and
            // getFilesFromJar cuts the text from the first slash up to the '!', giving
            // /opt/app/app.jar.
            files = getFilesFromJar(jarPath, extension);
        }
        File result = null;

        for (File f : files) {
            if (f.getName().equals(fileName + "." + extension)) {
                result = f;
                break;
            }
        }
        return result;
    }

    /**
     * Same lookup as the three-argument overload, but it returns the first file with the extension
     * instead of matching a name.
     */
    public File getFileFromJar(String path, String extension) throws IOException {
        File dir = null;
        File[] files = null;
        URL url = EncryptionService.class.getClassLoader().getResource(path);
        try {
            dir = new File(url.getPath());
            files = dir.listFiles(new FileExtensionFilter(extension));
            dir = new File(url.toURI());
            files = dir.listFiles(new FileExtensionFilter(extension));
        } catch (Exception ex) {

        }
        if (files == null || files.length == 0) {
            String jarPath = url.toString();
            files = getFilesFromJar(jarPath, extension);
        }
        // File.listFiles promises no order, so which file comes first on disk is not fixed; after
        // jar extraction it is the first matching entry.
        return files[0];
    }

    /**
     * Returns the files with the given extension found in the jar file.
     * 1-Extract the matching entries and store them in the temp dir.
     * 2-Create a list with the extracted files and return it.
     */
    private File[] getFilesFromJar(String path, String extension) throws IOException {
        // ** Get the jar's path from the resource URL.
        String jarPath = path.substring(path.indexOf("/"), path.indexOf("!"));
        // ** The list that will hold the files.
        List<File> list = new ArrayList<File>();
        // ** Open the jar file.
        JarFile jar = new JarFile(jarPath);
        // ** Get all entries in the jar file.

        Enumeration enumEntries = jar.entries();
        // Only the last directory of the temp path is created, because mkdir does not create
        // missing parents.
        File f = new File(Settings.getTempPath());
        if (!f.exists()) {
            f.mkdir();
        }

        // ** Iterate all entries in the jar file.
        while (enumEntries.hasMoreElements()) {
            // ** Get the next entry.
            JarEntry file = (JarEntry) enumEntries.nextElement();
            String entryName = file.getName();
            // Every entry in the whole jar with this extension is extracted, not only the entries
            // under the requested resource path.
            if (entryName.endsWith("." + extension)) {
                extractFile(entryName, jar, file, list, extension);
            }
        }
        // The jar is closed only after all entries are copied, because extractFile reads each
        // entry's stream from it.
        jar.close();
        File[] files = new File[list.size()];
        for (int i = 0; i < list.size(); i++) {
            files[i] = list.get(i);
        }
        return files;
    }

    /**
     * For entry keys/a.pem with extension pem, lastIndexOf('/')+1 is 5 and the end index is
     * 10-3-1=6, so name is a and the entry is written to the temp dir as a.pem. Entries with the
     * same base name in different folders write to the same temp file, and each one adds it to
     * list again.
     */
    private void extractFile(String entryName, JarFile jar, JarEntry file, List<File> list, String extension) throws IOException {

        // Skip entries under META-INF
        if (!entryName.contains("META-INF")) {
            // ** Name of the entry without its folders and extension.
            String name = entryName.substring(entryName.lastIndexOf("/") + 1, entryName.length() - extension.length() - 1);
            File key = new File(Settings.getTempPath() + File.separator + name + "." + extension);
            if (!key.exists()) {
                key.createNewFile();
            }
            InputStream is = jar.getInputStream(file);
            FileOutputStream fos = new FileOutputStream(key);
            // Copies one byte at a time for as long as the stream reports bytes available.
            while (is.available() > 0) { 
                fos.write(is.read());
            }

            fos.close();
            is.close();
            list.add(key);
        }
    }
}
