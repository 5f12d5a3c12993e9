package com.meltatra.server.http.util;

import java.io.File;

/**
 * Names of the JSP 0.92 page cache. The key of a page is "_jsp" followed by its absolute path,
 * letters and digits kept, any other character written as '_' and two hex digits ("_u" and four
 * for characters above 0xff). The key is also the class name (no package), so a key maps back to
 * its page.
 */
public class JSPMap {

    private static final String PREFIX = "_jsp";

    private JSPMap() {
    }

    public static String pathToCache(String path) {
        StringBuffer sb = new StringBuffer(PREFIX);
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else if (c <= 0xff)
                sb.append('_').append(Integer.toHexString(0x100 | c).substring(1));
            else
                sb.append("_u").append(Integer.toHexString(0x10000 | c).substring(1));
        }
        return sb.toString();
    }

    public static String cacheToClass(String key) {
        return key;
    }

    /**
     * The class file under the first entry of classpath.
     */
    public static File cacheToClassFile(String classpath, String key) {
        String dir = null;
        if (classpath != null) {
            int i = classpath.indexOf(File.pathSeparator);
            dir = i < 0 ? classpath : classpath.substring(0, i);
        }
        return new File(dir, key + ".class");
    }

    public static File cacheToJSP(String key) {
        StringBuffer sb = new StringBuffer();
        for (int i = PREFIX.length(); i < key.length(); i++) {
            char c = key.charAt(i);
            if (c != '_') {
                sb.append(c);
            } else if (key.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(key.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append((char) Integer.parseInt(key.substring(i + 1, i + 3), 16));
                i += 2;
            }
        }
        return new File(sb.toString());
    }
}
