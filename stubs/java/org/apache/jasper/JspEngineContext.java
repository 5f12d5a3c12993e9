/*
 * Stand-in for the JSP 1.x engine's class: what the compiler needs to know about one JSP page,
 * written from its callers. The page "/dir/hello.jsp" becomes the servlet class jsp._dir_hello_jsp.
 */
package org.apache.jasper;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.servlet.JasperLoader;

public class JspEngineContext {

    private String _classpath;
    private ServletContext _context;
    private String _jspFile;
    private Options _options;
    private String _className;

    public JspEngineContext(JasperLoader loader, String classpath, ServletContext context,
            String jspFile, boolean isErrPage, Options options,
            HttpServletRequest req, HttpServletResponse res) {
        _classpath = classpath;
        _context = context;
        _jspFile = jspFile;
        _options = options;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jspFile.length(); i++) {
            char c = jspFile.charAt(i);
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0)))
            sb.insert(0, '_');
        _className = sb.toString();
    }

    public String getServletPackageName() {
        return "jsp";
    }

    public String getServletClassName() {
        return _className;
    }

    public String getJspFile() {
        return _jspFile;
    }

    public String getRealPath() {
        return _context.getRealPath(_jspFile);
    }

    public Options getOptions() {
        return _options;
    }

    public String getOutputDir() {
        return _options.getScratchDir().getPath();
    }

    /**
     * The class path given to the constructor followed by the options' one; null if neither.
     */
    public String getClassPath() {
        String cp = _options.getClassPath();
        if (_classpath == null)
            return cp;
        return cp == null ? _classpath : _classpath + File.pathSeparator + cp;
    }
}
