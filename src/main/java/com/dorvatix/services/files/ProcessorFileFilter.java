package com.dorvatix.services.files;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * FileFilter accepting the data files ready for processing: new files ("P") and requeued retries
 * ("W"), named <state><yyyyMMdd-HHmm>__<website>__<rest>[.<retries>]. Files taken by a thread
 * ("T"), retry and error files being written ("R", "E") and all other names are left alone.
 */
public class ProcessorFileFilter implements FileFilter {

    // <rest> holds no dot and no "__", so DataFile splits the name into exactly three parts and
    // reads an integer retry count.
    private static final Pattern DATA_FILE = Pattern.compile("^[PW][0-9]{8}-[0-9]{4}__[0-9]+__(?:(?!__)[^.])+(?:\\.[0-9]+)?$");

    @Override
    public boolean accept(File file) {
        return DATA_FILE.matcher(file.getName()).matches();
    }
}
