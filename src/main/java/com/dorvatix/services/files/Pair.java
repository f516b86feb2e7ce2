package com.dorvatix.services.files;

import java.io.File;

/**
 * A file with its last-modified time, ordered oldest first.
 */
public class Pair implements Comparable<Pair> {

    private File file;
    // Read once, so the order stays consistent while sorting even if the file changes.
    private long lastModified;

    public Pair(File file) {
        this.file = file;
        this.lastModified = file.lastModified();
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo(Pair other) {
        return Long.compare(lastModified, other.lastModified);
    }
}
