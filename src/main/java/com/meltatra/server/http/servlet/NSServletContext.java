package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A servlet context has information about the environment in which
 * a servlet runs: the path of its context, the URI of its parent
 * context, and how it can access its parent context.
 * This class implements members specific to NSServlets
 * WServletContext implements code common to both WSservlet
 * and NSServlet contexts.
 */
public class NSServletContext extends WServletContext {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param name context name
     * @param runner servlet runner
     * @param mgr http session manager
     * @param ce context properties
     */
    public NSServletContext(String name, NSServletRunner runner,
            IWSHttpSessionManager mgr, IContextProperties ce) {
        super();
        _name = name;
        _runner = runner;
        _sessionMgr = mgr;
        _ce = ce;
        _initArgs = ce.getInitArgs();
        _attrs = new Hashtable();
        // This tempdir attribute is set for every context. NSServletEntity.load can replace it
        // when it compiles a JSP 1.x entity that has no properties.
        _attrs.put("javax.servlet.context.tempdir",
                new File(ce.getTempDir()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public void destroyServlet(String name) {
    }

    // implements javax.servlet.ServletContext
    public Object getAttribute(String name) {
        // Null names are filtered out because Hashtable.get and put throw on a null key.
        if (name == null)
            return null;
        return _attrs.get(name);
    }

    // implements javax.servlet.ServletContext
    public Enumeration getAttributeNames() {
        return _attrs.keys();
    }

    // implements IwsContext
    public String getAuthDB() {
        return _ce.getAuthDB();
    }

    // -- protected ---
    NSServletLoader getClassLoader() {
        return _classLoader;
    }

    // implements javax.servlet.ServletContext
    public ServletContext getContext(java.lang.String uripath) {
        // The path is tried longest first, dropping one trailing component each time. Example:
        // "/a/b/c" tries "/a/b/c", then "/a/b", then "/a". The loop stops when the last '/' is at
        // index 0 or absent. Null or empty input returns null.
        ServletContext ret = null;
        // There is a single context, so the context is simply 'this',
        // provided a servlet matches the path in that context
        String s = uripath;
        while (s != null && s.length() > 0) {
            NSServletEntity servletEnt = _runner.getServletByScriptName(s,
                    _ce.getHost(), _ce.getIPAddress());
            if (servletEnt == null) {
                // try other lookups by removing components one at a time
                // and see if we match a script-name. We start with longest
                int lastSlashIndex = s.lastIndexOf('/');
                if (lastSlashIndex <= 0)
                    break; // We can no longer remove components
                // Step back through string
                s = s.substring(0, lastSlashIndex);
            } else {
                ret = this;
                break;
            }
        }

        return ret;
    }

    // implements javax.servlet.ServletContext
    // For now, the context path will be empty string
    // as our servlets are treated as being in top level directory
    public String getContextPath() {
        return ("");
    }

    // -- protected ---
    IContextProperties getContextProperties() {
        return _ce;
    }

    String getDocRoot() {
        return _docRoot;
    }

    // implements IwsContext
    public java.lang.String getFormEncodingHint() {
        return _ce.getFormEncodingHint();
    }

    // implements IwsContext
    public IWSHttpSessionManager getHttpSessionManager() {
        return _sessionMgr;
    }

    // implements javax.servlet.ServletContext
    public String getInitParameter(String name) {
        // Properties.get ignores any defaults, and a value that is not a String throws
        // ClassCastException.
        return (String) (_initArgs.get(name));
    }

    // implements javax.servlet.ServletContext
    public Enumeration getInitParameterNames() {
        return _initArgs.keys();
    }

    // implements javax.servlet.ServletContext
    public int getMajorVersion() {
        return 2;
    }

    // implements javax.servlet.ServletContext
    public java.lang.String getMimeType(java.lang.String file) {
        return _runner.getNSServletServer().getMimeType(file);
    }

    // implements javax.servlet.ServletContext
    public int getMinorVersion() {
        return 1;
    }

    String getName() {
        return _name;
    }

    // implements javax.servlet.ServletContext
    public javax.servlet.RequestDispatcher getNamedDispatcher(
            java.lang.String servletname) {
        String uri = _runner.getURIByName(servletname);
        // Returns null when the runner maps no URI to the name.
        return (uri != null) ? new NSRequestDispatcher(uri, this) : null;
    }

    // implements IContext
    public String getParameterEncoding() {
        return _ce.getParameterEncoding();
    }

    public String getRealPath() {
        return getDocRoot();
    }

    // implements javax.servlet.ServletContext
    public String getRealPath(String path) {
        if (path == null) {
            return null;
        }
        // Relative paths are appended to the base URI with no separator added. Example: base
        // "/app/" and "x.jsp" give "/app/x.jsp". An empty path maps to the base URI itself.
        if (path.length() == 0) {
            path = _ce.getBaseURI();
        } else if (path.charAt(0) != '/') {
            path = _ce.getBaseURI() + path;
        }
        return _runner.getNSServletServer().getRealPath(path);
    }

    // implements javax.servlet.ServletContext
    public javax.servlet.RequestDispatcher getRequestDispatcher(
            java.lang.String uripath) {
        // Only paths beginning with '/' are accepted; null, empty or relative paths throw
        // IllegalArgumentException.
        if (uripath == null || uripath.length() == 0 || uripath.charAt(0) != '/') {
            throw new IllegalArgumentException(_res
                    .getProp("servlet.NSServletContext.msg_illegalArgumentException"));
        }
        return new NSRequestDispatcher(uripath, this);
    }

    // implements javax.servlet.ServletContext
    public java.net.URL getResource(java.lang.String path)
            throws java.net.MalformedURLException {
        if (path == null || path.length() == 0 || path.charAt(0) != '/') {
            throw new MalformedURLException(_res
                    .getProp("servlet.NSServletContext.msg_malformedURLException"));
        }
        String rpath = getRealPath(path);
        if (rpath != null) {
            // The URL is built from the filesystem path returned by getRealPath, not from the
            // request URI.
            return new URL("file", null, rpath);
        }
        return null;
    }

    // implements javax.servlet.ServletContext
    public java.io.InputStream getResourceAsStream(java.lang.String path) {
        // Every failure, including a path getResource rejects, ends up as a null return.
        InputStream ret = null;
        try {
            URL rpath = getResource(path);
            if (rpath != null) {
                ret = rpath.openStream();
            }
        } catch (MalformedURLException ex) {
            // meaning to return null
        } catch (IOException ie) {
            ;
        }
        return ret;
    }

    // implements IwsContext
    public int getResponseBufferSize() {
        return _ce.getBufferSize();
    }

    // implements IwsContext
    public int getResponseCookieVersion() {
        return _ce.getRespondCookieVersion();
    }

    // implements IwsContext
    public int getResponseFlushTimeout() {
        return _ce.getOutputStreamFlushTimer();
    }

    // -- protected ---
    NSServletRunner getRunner() {
        return _runner;
    }

    // implements javax.servlet.ServletContext
    public String getServerInfo() {
        return _runner.getNSServletServer().getServerInfo();
    }

    // implements javax.servlet.ServletContext
    public String getServerName() {
        return _ce.getServerName();
    }

    // implements javax.servlet.ServletContext (2.3)
    public java.util.Set getResourcePaths(String path) {
        // Lists the folder under the real path: sub-folders end with '/'.
        String rpath = getRealPath(path);
        String[] names = (rpath == null) ? null : new File(rpath).list();
        if (names == null)
            return null;
        java.util.HashSet set = new java.util.HashSet();
        String dir = path.endsWith("/") ? path : path + "/";
        for (int i = 0; i < names.length; i++)
            set.add(dir + names[i] + (new File(rpath, names[i]).isDirectory() ? "/" : ""));
        return set;
    }

    // implements javax.servlet.ServletContext (2.3)
    public String getServletContextName() {
        return _name;
    }

    // implements javax.servlet.ServletContext
    // getServlet() and getServletNames() and getServlets() are
    // all deprecated, especially getServlet(), and therefore
    // we do not support them.
    public javax.servlet.Servlet getServlet(java.lang.String name)
            throws javax.servlet.ServletException {
        return null;
    }

    public NSServletConfig getServletConfig(String name) {
        return _runner.getServletConfig(name);
    }

    // implements javax.servlet.ServletContext
    public java.util.Enumeration getServletNames() {
        // A new empty Vector is created on each call, so callers always get an empty enumeration.
        return (new Vector()).elements();
    }

    // implements javax.servlet.ServletContext
    public java.util.Enumeration getServlets() {
        return (new Vector()).elements();
    }

    // implements IwsContext
    public String getSessionCookieName() {
        return _ce.getSessionCookie();
    }

    // implements IwsContext
    public boolean getSessionExpireOnClose() {
        return _ce.getSessionExpireOnClose();
    }

    // implements javax.servlet.ServletContext
    public void log(Exception exception, java.lang.String msg) {
        // This overload only swaps the arguments.
        log(msg, exception);
    }

    // implements javax.servlet.ServletContext
    public void log(String msg) {
        LogUtil.logInfo(msg);
    }

    // implements javax.servlet.ServletContext
    public void log(String msg, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The throwable must be non-null. The message and the stack trace are written as two
        // separate info entries.
        throwable.printStackTrace(pw);
        pw.close();
        LogUtil.logInfo(msg);
        LogUtil.logInfo(sw.toString());
    }

    // implements javax.servlet.ServletContext
    public void removeAttribute(String name) {
        if (name == null) {
            return;
        }
        _attrs.remove(name);
    }

    // implements javax.servlet.ServletContext
    public void setAttribute(String name, Object o) {
        if (name == null) {
            return;
        }
        _attrs.put(name, o);
    }

    // --protected ---
    void setClassLoader(NSServletLoader loader) {
        // This loader is shared by every entity of the context only in single-class-loader mode.
        // NSServletEntity.load sets it lazily the first time it is needed.
        _classLoader = loader;
    }

    // --protected---
    void setDocRoot(String docRoot) {
        _docRoot = docRoot;
    }

    // implements IwsContext
    public boolean shouldEncodeCookies() {
        return _ce.isCookieEncoding();
    }

    // overrides Object.toString
    public String toString() {
    	return "<-context>";
    }

    // implements IwsContext
    public boolean useResponseCTforHeaders() {
        return _ce.getuseResponseCTforHeaders();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private data members
    ///////////////////////////////////////////////////////////////////////////

    private NSServletRunner _runner;

    private Hashtable _attrs = null;

    private String _docRoot = null;

    private IWSHttpSessionManager _sessionMgr = null;

    private String _name;

    private IContextProperties _ce;

    private Properties _initArgs;

    private NSServletLoader _classLoader = null;

    private static ResUtil _res = ResUtil.getDefaultResUtil();

}
