package com.dorvatix.services.config;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter accepting names that end in "." + the given extension.
 */
public class FileExtensionFilter implements FilenameFilter {

    private String suffix;

    public FileExtensionFilter(String extension) {
        this.suffix = "." + extension;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
