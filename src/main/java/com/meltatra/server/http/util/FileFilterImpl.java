package com.meltatra.server.http.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that start with prefix (when not null) and end with middle + ext.
 */
public class FileFilterImpl implements FilenameFilter {

    private String _prefix;
    private String _suffix;

    public FileFilterImpl(String prefix, String middle, String ext) {
        _prefix = prefix;
        _suffix = (middle == null ? "" : middle) + (ext == null ? "" : ext);
    }

    public boolean accept(File dir, String name) {
        return (_prefix == null || name.startsWith(_prefix)) && name.endsWith(_suffix);
    }
}
