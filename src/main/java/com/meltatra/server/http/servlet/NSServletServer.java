/*
 * Holds what the engine knows of its host: the document root, used as the default root of contexts
 * and by getRealPath, and an extension to mime type table read from a mime.types style file.
 */
package com.meltatra.server.http.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * What the engine knows of the server that hosts it: the document root, the mime types and the
 * server's name, from the host's configuration (server.properties and its mime.types file).
 */
public class NSServletServer {

    static final String SERVER_INFO = "Meltatra-Servlet-Engine/1.0";

    private String _docRoot;
    private Hashtable _mimeTypes = new Hashtable();

    NSServletServer(String docRoot, String mimeTypesFile) {
        _docRoot = docRoot;
        // Without a file the table stays empty and getMimeType returns null for everything.
        if (mimeTypesFile == null)
            return;
        try {
            BufferedReader in = new BufferedReader(new FileReader(mimeTypesFile));
            // Each non-comment line is a type followed by extensions: "text/html html htm" maps
            // html and htm to text/html, and later lines override earlier ones; on a read error
            // the table keeps what was read.
            for (String line; (line = in.readLine()) != null;) {
                StringTokenizer st = new StringTokenizer(line);
                if (line.startsWith("#") || !st.hasMoreTokens())
                    continue;
                String type = st.nextToken();
                while (st.hasMoreTokens())
                    _mimeTypes.put(st.nextToken().toLowerCase(), type);
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public String getMimeType(String file) {
        int dot = (file == null) ? -1 : file.lastIndexOf('.');
        // Lookup uses the lowercased text after the last dot, so "a.HTML" finds "html"; no dot
        // gives null.
        return (dot < 0) ? null : (String) _mimeTypes.get(file.substring(dot + 1).toLowerCase());
    }

    public String getRealPath(String path) {
        // A null docroot or path gives null rather than a path.
        if (_docRoot == null || path == null)
            return null;
        return new File(_docRoot, path).getAbsolutePath();
    }

    public String getServerInfo() {
        return SERVER_INFO;
    }

    String getDocRoot() {
        return _docRoot;
    }
}
