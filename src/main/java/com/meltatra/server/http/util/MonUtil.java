package com.meltatra.server.http.util;

import java.io.File;
import java.util.Hashtable;

/**
 * File-change monitor: remembers each added file's last-modified time.
 */
public class MonUtil {

    private static Hashtable _files = new Hashtable();

    private MonUtil() {
    }

    /**
     * The object and the int are not used.
     */
    public static void add(String path, Object o, int flags) {
        _files.put(path, Long.valueOf(new File(path).lastModified()));
    }

    public static void remove(String path) {
        _files.remove(path);
    }

    /**
     * True when the file's last-modified time differs from the one recorded by add or by the
     * previous call; the new time is then recorded. A path not added yet is recorded and gives
     * false.
     */
    public static boolean isModified(String path) {
        Long now = Long.valueOf(new File(path).lastModified());
        Long old = (Long) _files.put(path, now);
        return old != null && !old.equals(now);
    }
}
