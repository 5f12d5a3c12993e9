/*
 * Stand-in for the JSP 1.x engine's class: options read from a servlet's init parameters
 * ("scratchdir", "classpath", "javaEncoding") and the context attribute
 * "javax.servlet.context.tempdir", written from its callers.
 */
package org.apache.jasper;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class EmbededServletOptions implements Options {

    private File _scratchDir;
    private String _classPath;
    private String _javaEncoding;

    public EmbededServletOptions(ServletConfig config, ServletContext context) {
        File tempdir = (File) context.getAttribute("javax.servlet.context.tempdir");
        String dir = config.getInitParameter("scratchdir");
        if (dir == null)
            _scratchDir = tempdir != null ? tempdir : new File(System.getProperty("java.io.tmpdir"));
        else
            _scratchDir = new File(dir).isAbsolute() ? new File(dir) : new File(tempdir, dir);
        _classPath = config.getInitParameter("classpath");
        _javaEncoding = config.getInitParameter("javaEncoding");
        if (_javaEncoding == null)
            _javaEncoding = "UTF-8";
    }

    public File getScratchDir() {
        return _scratchDir;
    }

    public String getClassPath() {
        return _classPath;
    }

    public String getJavaEncoding() {
        return _javaEncoding;
    }
}
