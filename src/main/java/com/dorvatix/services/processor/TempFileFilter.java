package com.dorvatix.services.processor;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter accepting temporary files whose names carry the given thread id.
 */
public class TempFileFilter implements FileFilter {

    int tId;

    public TempFileFilter (int tId) {
        this.tId = tId;
    }

    @Override
    public boolean accept (File file) {
        String name = file.getName();
        // For id 3 this matches T12345678-0000__7__TID3_1700000000000, but not thread 30's files.
        return name.matches("^T[0-9]{8}-[0-9]{4}__[0-9]+__TID" + this.tId + "_.+?$");
    }

}
