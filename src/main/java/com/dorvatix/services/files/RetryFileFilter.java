package com.dorvatix.services.files;

import java.io.File;
import java.io.FileFilter;

/**
 * FileFilter accepting the retry files of one processor thread, named
 * R<yyyyMMdd-HHmm>__<website>__TID<id>_<millis>.
 */
public class RetryFileFilter implements FileFilter {

    int tId;

    public RetryFileFilter(int tId) {
        this.tId = tId;
    }

    @Override
    public boolean accept(File file) {
        // The "_" after the id keeps thread 3 from matching the files of thread 30.
        return file.getName().matches("^R[0-9]{8}-[0-9]{4}__[0-9]+__TID" + this.tId + "_.+$");
    }
}
