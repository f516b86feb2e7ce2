/*
 * Static getters read one Properties object that load() fills while the class initializes, and
 * every getter goes through get(). A missing key therefore gives an empty string, and the numeric
 * getters give 0 through ProcessorUtils. A read failure is thrown as IllegalStateException from
 * the static initializer, which Java reports as ExceptionInInitializerError on first use. Any
 * later use of the class then fails with NoClassDefFoundError.
 */
package com.dorvatix.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The processor's settings, loaded once on first use: processor.properties from the classpath,
 * then the file named by the system property processor.settings, whose keys replace those.
 */
public class Settings {

    /**
     * Built once per class loader during static initialization, and nothing here reloads it, so
     * edits to either file take effect only after a restart.
     */
    private static final Properties PROPS = load();

    private Settings() {
    }

    private static Properties load() {
        Properties p = new Properties();
        try {
            // A missing resource gives null and is allowed, which leaves only the external file's
            // keys or empty values.
            InputStream in = Settings.class.getClassLoader().getResourceAsStream("processor.properties");
            if (in != null) {
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read processor.properties", e);
        }
        // The second load into the same Properties replaces keys already present and keeps the
        // rest. For example, db.url from the file wins, while processor.maxRetries keeps its
        // classpath value if the file does not set it.
        String file = System.getProperty("processor.settings");
        if (file != null) {
            try {
                // A relative path resolves against the working directory, and a named file that
                // does not exist raises an IOException, which stops the class from loading.
                InputStream in = new FileInputStream(file);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read settings file " + file, e);
            }
        }
        return p;
    }

    private static String get(String key) {
        // The empty default and trim make every getter return text without surrounding spaces and
        // never null; for example, " 5 " becomes "5".
        return PROPS.getProperty(key, "").trim();
    }

    private static int getInt(String key) {
        // Missing or malformed values give 0; for example, an unset processor.numThreads yields 0,
        // so callers must read 0 as unset.
        return ProcessorUtils.parseInt(get(key));
    }

    public static String getDbUrl() {
        return get("db.url");
    }

    public static String getDbUsername() {
        return get("db.username");
    }

    public static String getDbPassword() {
        return get("db.password");
    }

    public static double getConnectionLimit() {
        // Parsed as a double, so a fraction such as 0.8 is kept.
        return ProcessorUtils.parseDouble(get("db.connectionLimit"));
    }

    public static int getMaxRetries() {
        return getInt("processor.maxRetries");
    }

    public static String getDirToProcess() {
        return get("dir.toProcess");
    }

    public static String getDirDone() {
        return get("dir.done");
    }

    public static String getDirCannotProcess() {
        return get("dir.cannotProcess");
    }

    public static int getFileNum() {
        return getInt("processor.fileNum");
    }

    public static int getNumThreads() {
        return getInt("processor.numThreads");
    }

    public static int getMinThreads() {
        return getInt("processor.minThreads");
    }

    public static int getMaxThreads() {
        return getInt("processor.maxThreads");
    }

    public static int getFileThreads() {
        return getInt("files.threads");
    }

    public static String getFileServer() {
        return get("files.server");
    }

    public static String getFilesWSHost() {
        return get("files.wsHost");
    }

    public static String getJourneysPath() {
        return get("journeys.path");
    }

    public static String getJourneysFilesPath() {
        return get("journeys.filesPath");
    }

    public static String getMaxMindDBLocation() {
        return get("maxmind.dbLocation");
    }

    public static String getMaxMindUpdateURL() {
        return get("maxmind.updateURL");
    }

    public static String getMainProcessingServer() {
        return get("processor.mainProcessingServer");
    }

    public static String getProxyHost() {
        return get("proxy.host");
    }

    public static String getPythonPath() {
        return get("python.path");
    }

    public static String getRPCUrl() {
        return get("rpc.url");
    }

    public static String getTempPath() {
        return get("temp.path");
    }

    public static String getLicenseLocation() {
        return get("license.location");
    }

    public static boolean isBlockIPEnabled() {
        // Only "true", in any case, enables it; "yes", "1" or a missing key give false.
        return Boolean.parseBoolean(get("blockip.enabled"));
    }
}
