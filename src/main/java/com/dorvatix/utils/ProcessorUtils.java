package com.dorvatix.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Static helpers for parsing request values and reading and writing files. The parse methods
 * give 0 for null or non-numeric input, which callers treat as "none".
 */
public class ProcessorUtils {

    private static final Pattern SPECIAL_CHARS = Pattern.compile("[<>\"%;(){}\\[\\]\\\\]");

    private ProcessorUtils() {
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0d;
        }
    }

    public static float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    public static boolean isInteger(String s) {
        return s != null && s.trim().matches("-?[0-9]+");
    }

    public static boolean isNumeric(String s) {
        return s != null && s.trim().matches("-?[0-9]+(\\.[0-9]+)?");
    }

    /**
     * true, yes, 1, false, no and 0, in any case.
     */
    public static boolean isBooleanString(String s) {
        return s != null && s.trim().toLowerCase().matches("true|yes|1|false|no|0");
    }

    public static boolean isStringNotEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isPattern(String value, String regex) {
        return value != null && Pattern.compile(regex).matcher(value).matches();
    }

    /**
     * True when the text holds a character used by markup, SQL or scripts: &lt; &gt; " % ; ( ) { } [ ] \.
     */
    public static boolean hasSpecialChars(String s) {
        return s != null && SPECIAL_CHARS.matcher(s).find();
    }

    /**
     * Parses "a=1&amp;b=2" into a mutable map with URL-decoded values; null gives an empty map.
     */
    public static Map<String, String> initMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The page view id starts with the browser's view timestamp; any suffix after the digits,
     * such as "-3", is dropped. Null gives "".
     */
    public static String getBrowserTimestamp(String pvid) {
        if (pvid == null) {
            return "";
        }
        int end = 0;
        while (end < pvid.length() && Character.isDigit(pvid.charAt(end))) {
            end++;
        }
        return pvid.substring(0, end);
    }

    public static String getMD5(String s) {
        return DigestUtils.md5Hex(s);
    }

    public static String decodeBase64(String s) {
        return new String(Base64.decodeBase64(s), StandardCharsets.UTF_8);
    }

    public static String encodeBase64(String s) throws UnsupportedEncodingException {
        return Base64.encodeBase64String(s.getBytes("UTF-8"));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The file's text with its line ends kept, without a trailing line end.
     */
    public static String readExact(File f) throws IOException {
        return read(f).replaceAll("[\r\n]+$", "");
    }

    public static void write(File f, String content) throws IOException {
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the text to a temporary file in the target's folder (created when missing) and moves
     * it over the target in one step, so a reader never sees a half-written file. The temporary
     * file is removed when the write or the move fails.
     */
    public static void writeAtomically(File target, String text) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File tmp = File.createTempFile(target.getName(), ".tmp", dir);
        try {
            write(tmp, text);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            tmp.delete();
        }
    }
}
