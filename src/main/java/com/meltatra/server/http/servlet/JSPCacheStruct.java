/*
 * Reads a JSP file's whole contents into memory when constructed, and keeps the resolved file and
 * its path alongside.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.JSPMap;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

/**
 *
 * An instance of this class holds details
 * of a JSP page translation.
 */
class JSPCacheStruct {

    // contents of the file
    char[] contents;

    // The error page for this jsp.
    String errorPage;

    // The resolved path to the JSP file.
    String fileref;

    // The file reference.
    File file;

    JSPCacheStruct(String fileref, JSPMap jspMap)
            throws Exception {
        // The file to read comes from JSPMap.cacheToJSP(fileref).
        file = JSPMap.cacheToJSP(fileref);
        this.fileref = fileref;

        int len = (int) file.length();
        FileReader reader = null;
        try {
            reader = new FileReader(file);

            // The file's byte length bounds its char count; reads go on until the end of the
            // file, and the buffer is cut to the chars read.
            contents = new char[len];
            int n = 0, r;
            while (n < len && (r = reader.read(contents, n, len - n)) > 0)
                n += r;
            contents = Arrays.copyOf(contents, n);
            reader.close();
        } catch (Exception ex) {
            // On any read failure, contents is cleared and the reader closed before the original
            // exception is rethrown, so no half-filled buffer is left.
            try {
                contents = null;
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
            throw ex;
        }
    }
}
