/*
 * Accepts files last modified more than one hour before each call.
 */
package com.dorvatix.services.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class OldTempFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        Date now = new Date();
        // 1000 * 60 * 60 is 3,600,000 ms; a file modified exactly an hour ago is rejected.
        return file.lastModified() < (now.getTime() - (1000 * 60 * 60));
    }
}
