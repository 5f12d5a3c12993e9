package com.meltatra.server.http.util;

import java.io.File;

/**
 * Path helpers.
 */
public class SlashUtil {

    private SlashUtil() {
    }

    /**
     * Collapses runs of '/', e.g. "//a///b" gives "/a/b".
     */
    public static String de_slashes(String path) {
        if (path == null || path.indexOf("//") < 0)
            return path;
        StringBuffer sb = new StringBuffer(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' || i == 0 || path.charAt(i - 1) != '/')
                sb.append(c);
        }
        return sb.toString();
    }

    public static String getClassPathDelimiter() {
        return File.pathSeparator;
    }

    /**
     * rel resolved against dir in the platform's form; an absolute rel stays as it is.
     */
    public static String resolveNativePath(String dir, String rel) {
        if (new File(rel).isAbsolute())
            return new File(rel).getPath();
        return new File(dir, rel).getPath();
    }
}
