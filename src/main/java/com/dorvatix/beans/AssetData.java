package com.dorvatix.beans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A proxied web asset stored as a file, with the content type it was served with. Extensions are
 * given without the dot ("css"), as ProxyService builds file names with "." + extension.
 */
public class AssetData {

    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    static {
        EXTENSIONS.put("text/css", "css");
        EXTENSIONS.put("text/javascript", "js");
        EXTENSIONS.put("application/javascript", "js");
        EXTENSIONS.put("application/x-javascript", "js");
        EXTENSIONS.put("image/png", "png");
        EXTENSIONS.put("image/jpeg", "jpg");
        EXTENSIONS.put("image/jpg", "jpg");
        EXTENSIONS.put("image/pjpeg", "jpg");
        EXTENSIONS.put("image/gif", "gif");
        EXTENSIONS.put("image/svg+xml", "svg");
        EXTENSIONS.put("font/woff", "woff");
        EXTENSIONS.put("application/font-woff", "woff");
        EXTENSIONS.put("application/x-font-woff", "woff");
        EXTENSIONS.put("font/woff2", "woff2");
        EXTENSIONS.put("application/font-woff2", "woff2");
        EXTENSIONS.put("font/ttf", "ttf");
        EXTENSIONS.put("application/x-font-ttf", "ttf");
        EXTENSIONS.put("application/x-font-truetype", "ttf");
        EXTENSIONS.put("image/x-icon", "ico");
        EXTENSIONS.put("image/vnd.microsoft.icon", "ico");
        EXTENSIONS.put("image/webp", "webp");
    }

    private File content;
    private String contentType;
    private boolean symlink;
    /**
     * Null until set; the file's current length is reported then.
     */
    private Long fileSize;

    public AssetData(File content) {
        this.content = content;
    }

    /**
     * The extension (without the dot) for a Content-Type value such as "text/css; charset=utf-8",
     * or null when the type is null or not a known web asset type.
     */
    public static String getExtension(String contentType) {
        if (contentType == null) {
            return null;
        }
        String type = contentType;
        int params = type.indexOf(';');
        if (params >= 0) {
            type = type.substring(0, params);
        }
        return EXTENSIONS.get(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The extension (without the dot) from the content type, else from the file name, else null.
     */
    public String getExtension() {
        String extension = getExtension(contentType);
        if (extension == null && content != null) {
            String name = content.getName();
            int dot = name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                extension = name.substring(dot + 1);
            }
        }
        return extension;
    }

    public boolean isCss() {
        return "css".equalsIgnoreCase(getExtension());
    }

    /**
     * The MD5 (hex) of the file as it is now, or null when there is no readable file.
     */
    public String getFileMd5() {
        if (content == null || !content.isFile()) {
            return null;
        }
        try {
            InputStream in = Files.newInputStream(content.toPath());
            try {
                return DigestUtils.md5Hex(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Moves the file to target (replacing it) and keeps the new location.
     */
    public void renameFile(File target) throws IOException {
        Files.move(content.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        content = target;
    }

    public File getContent() {
        return content;
    }

    public void setContent(File content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSymlink(boolean symlink) {
        this.symlink = symlink;
    }

    /**
     * The size set (0 for a link), else the current length of the file.
     */
    public long getFileSize() {
        if (fileSize != null) {
            return fileSize;
        }
        return content != null ? content.length() : 0;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
