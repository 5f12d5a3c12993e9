/*
 * Builds one web application from its web-app node and then serves as the ServletContext of its
 * servlets. The constructor takes a fresh handle, registers the application and its virtual server
 * with the host, and then runs configure. configure resolves the folder, class loader and temp
 * dir, reads WEB-INF/web.xml, applies the pushed settings, and picks a session manager. Servlet
 * entities come only from web.xml, while wrappers are added later through addServletWrapper and
 * torn down by destroy. loadOnStartup is not called by the constructor, and getContext searches
 * the sibling applications of the same virtual server.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.XmlNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.xml.sax.SAXParseException;

/**
 * One web-app of a virtual server: its folder, the servlets of its WEB-INF/web.xml, and the
 * mappings, mime types, error pages and access rules that it pushes to the host under its handle.
 */
public class WebApplication extends WServletContext {

    // web.xml elements that are accepted and not used
    private static final List _ignored = Arrays.asList(new String[] { "icon", "description",
        "distributable", "taglib", "resource-ref", "resource-env-ref", "security-role",
        "env-entry", "ejb-ref", "ejb-local-ref" });

    /**
     * Supplies the message texts for unknown elements and for bad dispatcher and resource paths.
     */
    private static ResUtil _res = ResUtil.getDefaultResUtil();

    private NSServletRunner _runner;
    private VirtualServer _vs;
    private String _vsId;
    /**
     * Key for every CWebAppSupport call of this application; the runner hands out a new one per
     * construction.
     */
    private long _handle;
    /**
     * Never ends in '/', and the root context is "", so appending a path that starts with '/'
     * always gives a full URI.
     */
    private String _contextPath;
    private String _folder;
    private String _displayName;
    private String _authDB = null;
    /**
     * In seconds, with -1 meaning no expiry; session-config in web.xml overrides the default.
     */
    private int _sessionTimeout = IWSHttpSessionManager.DEFAULT_TIMEOUT;
    /**
     * ServletContext attributes; configure also stores the class loader and the temp dir here.
     */
    private Hashtable _attrs = new Hashtable();
    private Properties _initParams = new Properties();
    /**
     * Maps each servlet-name to its entity; the Hashtable keeps no order, so _servletNames records
     * declaration order for loadOnStartup.
     */
    private Hashtable _entities = new Hashtable();
    private Vector _servletNames = new Vector();
    /**
     * Maps servlet names to wrappers created after start-up; only destroy and destroyServlet tear
     * them down.
     */
    private Hashtable _wrappers = new Hashtable();
    /**
     * Maps exception-type class names to page locations, for getExceptionPage.
     */
    private Hashtable _exceptionPages = new Hashtable();
    private FormAuthenticator _formAuth = null;
    private NSServletLoader _classLoader;
    private IWSHttpSessionManager _sessionMgr;

    public WebApplication(NSServletRunner runner, VirtualServer vs, XmlNode webAppNode)
            throws Exception {
        _runner = runner;
        _vs = vs;
        _vsId = vs.getVSId();
        // The handle is taken first because every registration and host call below is keyed by it.
        _handle = runner.nextWebAppHandle();
        // A web-app node without a uri child throws here, before anything is registered.
        String uri = required(webAppNode, "uri");
        // "/app/" and "app" give "/app"; "/" gives "", the root context.
        if (!uri.startsWith("/"))
            uri = "/" + uri;
        // Strips every trailing slash, so "/app//" becomes "/app".
        while (uri.endsWith("/"))
            uri = uri.substring(0, uri.length() - 1);
        _contextPath = uri;
        _displayName = webAppNode.getString("name", null);
        // Both objects are registered before configure, and the catch below removes them again if
        // configuration fails.
        CWebAppSupport.addWebAppObject(_handle, "vs", _vsId, vs);
        CWebAppSupport.addWebAppObject(_handle, "web-app", _contextPath, this);
        try {
            configure(webAppNode);
        } catch (Exception e) {
            // Unregisters so that a half-built application does not stay known to the host; the
            // exception still reaches the caller.
            unregister();
            throw e;
        }
    }

    private void configure(XmlNode webAppNode) throws Exception {
        // The folder is asked of the host by handle, not read from the node.
        _folder = CWebAppSupport.getDocRoot(_handle);
        if (_folder == null)
            throw WebAppConfig.configException(webAppNode, _contextPath + ": no folder");
        // Made absolute so that getRealPath and the resource lookups don't depend on the working
        // directory.
        _folder = new File(_folder).getAbsolutePath();

        ClassLoader parent = _vs.getClassLoader();
        // The parent is the virtual server's shared loader when one was configured; otherwise it
        // is the loader that loaded NSServletLoader.
        _classLoader = WebAppConfig.createServletLoader(webAppNode.findChildNode("class-loader"),
                _folder, null, (parent != null) ? parent : NSServletLoader.class.getClassLoader());
        _attrs.put(SERVLET_CLASSLOADER, _classLoader);
        File tmp = new File(_folder, "WEB-INF/tmp");
        // Falls back to the JVM temp dir only when WEB-INF/tmp neither exists nor can be created.
        if (!tmp.isDirectory() && !tmp.mkdirs())
            tmp = new File(System.getProperty("java.io.tmpdir"));
        _attrs.put("javax.servlet.context.tempdir", tmp);

        File xml = new File(_folder, "WEB-INF/web.xml");
        // web.xml is optional; without it the application has no servlets, mappings or security
        // rules of its own.
        if (xml.exists())
            readWebXml(xml.getPath());
        // Called only after readWebXml, so the host applies every mapping, error page and rule
        // pushed for this handle.
        CWebAppSupport.applyConfig(_handle);

        // Must follow readWebXml, because a manager of the application's own uses _sessionTimeout;
        // for example, session-timeout 30 gives "1800".
        _sessionMgr = _vs.getSessionManager();
        if (_sessionMgr == null) {
            // For virtual server "a" and context "/shop" the name is "webapp-a/shop", and for the
            // root context it is "webapp-a".
            Properties props = NSServletRunner.sessionContext(new Properties(),
                    "webapp-" + _vsId + _contextPath);
            props.put("timeOut", String.valueOf(_sessionTimeout));
            _sessionMgr = _runner.createSessionManager(_runner.getDefaultSessionManagerName(), props);
        }
    }

    private void readWebXml(String file) throws Exception {
        WSAXErrorHandler eh = WSAXErrorHandler.getErrorHandler(_vsId);
        XmlNode root;
        try {
            // Fatal parse errors surface as SAXParseException; lesser ones collect in eh and are
            // checked just below.
            root = XmlNode.parse(file, eh);
        } catch (SAXParseException e) {
            throw parseException(file, e);
        }
        try {
            // Collected parser errors are rethrown as a configuration error on the root element.
            eh.checkParserErrors();
        } catch (Exception e) {
            throw WebAppConfig.configException(root, e.getMessage());
        }
        if (!root.getName().equals("web-app"))
            throw unknownElement(root);

        XmlNode login = null;
        Vector constraints = new Vector();
        for (Iterator it = root.iterate(); it.hasNext(); ) {
            XmlNode n = (XmlNode) it.next();
            String name = n.getName();
            if (name.equals("display-name")) {
                _displayName = n.getValue();
            } else if (name.equals("context-param")) {
                // param-value may be absent and then defaults to ""; a repeated param-name
                // overwrites the earlier value.
                _initParams.put(required(n, "param-name"), n.getString("param-value", ""));
            } else if (name.equals("servlet")) {
                String sname = required(n, "servlet-name");
                // servlet-class and jsp-file are both optional at this point; the whole node goes
                // to WServletConfig for the rest.
                WServletConfig config = new WServletConfig(this, sname,
                        n.getString("servlet-class", null), n.getString("jsp-file", null), n);
                // A repeated servlet-name replaces the entity but keeps the first declaration's
                // place in _servletNames.
                if (_entities.put(sname, new WServletEntity(this, config)) == null)
                    _servletNames.addElement(sname);
            } else if (name.equals("servlet-mapping")) {
                // Mappings go to the host at once, in document order.
                CWebAppSupport.addServletMap(_handle, required(n, "url-pattern"),
                        required(n, "servlet-name"), null);
            } else if (name.equals("session-config")) {
                // MIN_VALUE tells an absent value apart from 0; for example, 30 minutes gives 1800
                // and 0 or -5 gives -1.
                int t = n.getInt("session-timeout", Integer.MIN_VALUE);
                // minutes; zero or less means sessions never expire
                if (t != Integer.MIN_VALUE)
                    _sessionTimeout = (t > 0) ? t * 60 : -1;
            } else if (name.equals("mime-mapping")) {
                CWebAppSupport.addMimeMap(_handle, required(n, "extension"),
                        required(n, "mime-type"), null);
            } else if (name.equals("welcome-file-list")) {
                // Children other than welcome-file, and welcome-files without a value, are
                // skipped; the rest are added in order.
                for (Iterator w = n.iterate(); w.hasNext(); ) {
                    XmlNode wf = (XmlNode) w.next();
                    if (wf.getName().equals("welcome-file") && wf.getValue() != null)
                        CWebAppSupport.addIndexFileList(_handle, _contextPath, wf.getValue());
                }
            } else if (name.equals("error-page")) {
                String location = required(n, "location");
                String code = n.getString("error-code", null);
                if (code != null) {
                    int ecode;
                    try {
                        // For example, "404" is passed as both the string "404" and the number
                        // 404, while "abc" fails the whole web.xml.
                        ecode = Integer.parseInt(code);
                    } catch (NumberFormatException e) {
                        throw WebAppConfig.configException(n, "error-code `" + code + "'");
                    }
                    CWebAppSupport.addErrorPage(_handle, code, ecode, location);
                } else {
                    // Without an error-code the exception-type is required; it is kept locally for
                    // getExceptionPage and pushed with code 0.
                    String type = required(n, "exception-type");
                    _exceptionPages.put(type, location);
                    CWebAppSupport.addErrorPage(_handle, type, 0, location);
                }
            } else if (name.equals("login-config")) {
                // When login-config appears more than once, the last one counts.
                login = n;
            } else if (name.equals("security-constraint")) {
                constraints.addElement(n);
            } else if (!_ignored.contains(name)) {
                // Any element not handled here and not in _ignored rejects the whole web.xml, and
                // so the application.
                throw unknownElement(n);
            }
        }
        // Handled after the loop: the form authenticator reads the session timeout, and the
        // access rules the realm.
        if (login != null) {
            // realm-name becomes _authDB, which pushConstraint also passes with every access rule;
            // it is null when absent.
            String authMethod = login.getString("auth-method", "BASIC");
            _authDB = login.getString("realm-name", null);
            if (authMethod.equalsIgnoreCase("FORM")) {
                XmlNode form = login.findChildNode("form-login-config");
                // Without a form-login-config child, the form pages are read from login-config
                // itself.
                if (form == null)
                    form = login;
                _formAuth = new FormAuthenticator(this);
                _formAuth.setFormLoginPage(required(form, "form-login-page"));
                _formAuth.setFormErrorPage(required(form, "form-error-page"));
            }
            // Sent for every auth method, including FORM.
            CWebAppSupport.configWebAppAuthentication(_handle, authMethod, _authDB, null,
                    _contextPath);
        }
        // Runs after the login block so that every rule carries the realm set there.
        for (int i = 0; i < constraints.size(); i++)
            pushConstraint((XmlNode) constraints.elementAt(i));
    }

    /**
     * One host access rule per url-pattern and http-method of each web-resource-collection, open
     * to the groups named by the auth-constraint's role-names. Without an auth-constraint the
     * resources are unprotected.
     */
    private void pushConstraint(XmlNode sc) {
        XmlNode ac = sc.findChildNode("auth-constraint");
        if (ac == null)
            return;
        // Joins the role names with commas, as in "admin,user"; empty role-names are skipped, and
        // none at all gives "".
        StringBuffer roles = new StringBuffer();
        for (Iterator it = ac.iterate(); it.hasNext(); ) {
            XmlNode r = (XmlNode) it.next();
            if (r.getName().equals("role-name") && r.getValue() != null)
                roles.append(roles.length() > 0 ? "," : "").append(r.getValue());
        }
        for (Iterator it = sc.iterate(); it.hasNext(); ) {
            XmlNode wrc = (XmlNode) it.next();
            if (!wrc.getName().equals("web-resource-collection"))
                continue;
            Vector patterns = new Vector();
            Vector methods = new Vector();
            for (Iterator e = wrc.iterate(); e.hasNext(); ) {
                XmlNode x = (XmlNode) e.next();
                // Elements without a value are ignored, whatever their name.
                if (x.getValue() == null)
                    continue;
                if (x.getName().equals("url-pattern"))
                    patterns.addElement(x.getValue());
                else if (x.getName().equals("http-method"))
                    methods.addElement(x.getValue());
            }
            // A collection with no http-method covers every method, written as "*".
            if (methods.isEmpty())
                methods.addElement("*");
            for (int p = 0; p < patterns.size(); p++) {
                String prefix = (String) patterns.elementAt(p);
                if (prefix.endsWith("*"))
                    prefix = prefix.substring(0, prefix.length() - 1);
                // One rule per pattern and method pair, so 2 url-patterns with 3 http-methods push
                // 6 rules.
                for (int m = 0; m < methods.size(); m++)
                    CWebAppSupport.configWebAppAcl(_handle, wrc.getString("web-resource-name", null),
                            (String) methods.elementAt(m), prefix, null, roles.toString(), null,
                            _authDB);
            }
        }
    }

    /**
     * For example, a servlet element without servlet-name fails with "`servlet': servlet-name
     * missing".
     */
    private static String required(XmlNode n, String child) throws ServletException {
        String v = n.getString(child, null);
        if (v == null)
            throw WebAppConfig.configException(n, "`" + n.getName() + "': " + child + " missing");
        return v;
    }

    /**
     * The message names the element and appends the text looked up in the resource bundle.
     */
    static ServletException unknownElement(XmlNode n) {
        return WebAppConfig.configException(n, "`" + n.getName() + "':"
                + _res.getProp("servlet.WebAppConfig.msg_unknownElement"));
    }

    /**
     * Broken XML, as "file:line:message".
     */
    static ServletException parseException(String file, SAXParseException e) {
        return new ServletException(file + ":" + e.getLineNumber() + ":" + e.getMessage(), e);
    }

    /**
     * Loads and initializes the servlets with a load-on-startup of 0 or more, lowest first and in
     * declaration order for equal values. A failure is logged and the next servlet is loaded.
     */
    public void loadOnStartup() {
        // Only declared servlets whose load-on-startup is 0 or more are collected; negative values
        // are left out.
        Vector v = new Vector();
        for (int i = 0; i < _servletNames.size(); i++) {
            WServletEntity se = getServletEntity((String) _servletNames.elementAt(i));
            if (se.getServletConfig().getLoadOnStartup() >= 0)
                v.addElement(se);
        }
        // Collections.sort is stable, so values 2, 0, 2 load the second servlet, then the first,
        // then the third.
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) {
                return ((WServletEntity) a).getServletConfig().getLoadOnStartup()
                        - ((WServletEntity) b).getServletConfig().getLoadOnStartup();
            }
        });
        for (int i = 0; i < v.size(); i++) {
            WServletEntity se = (WServletEntity) v.elementAt(i);
            try {
                // Each servlet is loaded in its own try block, so one failure does not stop the
                // rest.
                se.loadAndInitServlet();
            } catch (Exception e) {
                // the entity has logged the cause
                LogUtil.logWarning(_vsId, _contextPath + ": servlet " + se.getServletName()
                        + " not loaded at start-up");
            }
        }
    }

    public void destroy() {
        // Only wrappers are destroyed; the entities stay, and the cleared map makes
        // getServletWrapper return null afterwards.
        for (Enumeration e = _wrappers.elements(); e.hasMoreElements(); )
            ((NSServletWrapper) e.nextElement()).destroy();
        _wrappers.clear();
        unregister();
    }

    // the objects are registered under the context path and the VS id
    private void unregister() {
        // The names match the ones the constructor registered, the context path and the VS id.
        CWebAppSupport.removeWebAppObject(_handle, _contextPath);
        CWebAppSupport.removeWebAppObject(_handle, _vsId);
    }

    public VirtualServer getVS() {
        return _vs;
    }

    public long getHandle() {
        return _handle;
    }

    public String getContextPath() {
        return _contextPath;
    }

    public String getAuthDB() {
        return _authDB;
    }

    int getSessionTimeout() {
        return _sessionTimeout;
    }

    FormAuthenticator getFormAuthenticator() {
        return _formAuth;
    }

    protected boolean useFormLogin() {
        return _formAuth != null;
    }

    NSServletLoader getClassLoader() {
        return _classLoader;
    }

    WServletEntity getServletEntity(String name) {
        // Guards against null because Hashtable.get(null) throws NullPointerException.
        return (name == null) ? null : (WServletEntity) _entities.get(name);
    }

    NSServletWrapper getServletWrapper(String name) {
        return (name == null) ? null : (NSServletWrapper) _wrappers.get(name);
    }

    /**
     * Returns the wrapper registered under the name: w, unless another one was registered first.
     */
    synchronized NSServletWrapper addServletWrapper(String name, NSServletWrapper w) {
        // Synchronized so that two threads adding the same name agree on one wrapper; the second
        // caller gets the stored one and its own w is not kept.
        NSServletWrapper old = (NSServletWrapper) _wrappers.get(name);
        if (old != null)
            return old;
        _wrappers.put(name, w);
        return w;
    }

    /**
     * The URI of the error page for the exception class, inside this application; null if none.
     */
    String getExceptionPage(String exceptionClassName) {
        // Matches the exact class name only, with no lookup of superclasses; "/err.jsp" in "/shop"
        // yields "/shop/err.jsp".
        String location = (exceptionClassName == null) ? null
                : (String) _exceptionPages.get(exceptionClassName);
        return (location == null) ? null : _contextPath + location;
    }

    protected NSServletConfig getServletConfig(String name) {
        WServletEntity se = getServletEntity(name);
        return (se == null) ? null : se.getServletConfig();
    }

    protected void destroyServlet(String name) {
        // The wrapper is removed before it is destroyed, so later lookups no longer find it.
        NSServletWrapper w = (name == null) ? null : (NSServletWrapper) _wrappers.remove(name);
        if (w != null)
            w.destroy();
    }

    // session cookies are scoped to the web-app, so web-apps with their own managers don't clash
    protected String getSessionCookiePath() {
        // The root context's "" becomes "/", since an empty cookie path would not scope the
        // cookie.
        return (_contextPath.length() == 0) ? "/" : _contextPath;
    }

    protected boolean shouldEncodeCookies() {
        return false;
    }

    protected String getFormEncodingHint() {
        return null;
    }

    protected int getResponseCookieVersion() {
        return 0;
    }

    protected int getResponseBufferSize() {
        // The response buffer size, in bytes.
        return 8192;
    }

    protected int getResponseFlushTimeout() {
        return 0;
    }

    protected IWSHttpSessionManager getHttpSessionManager() {
        return _sessionMgr;
    }

    protected String getParameterEncoding() {
        return null;
    }

    protected String getRealPath() {
        return _folder;
    }

    protected String getServerName() {
        return "localhost";
    }

    // implements javax.servlet.ServletContext

    public Object getAttribute(String name) {
        return (name == null) ? null : _attrs.get(name);
    }

    public Enumeration getAttributeNames() {
        return _attrs.keys();
    }

    /**
     * A null value removes the attribute, and a null name is ignored, since Hashtable rejects null
     * keys.
     */
    public void setAttribute(String name, Object o) {
        if (name == null)
            return;
        if (o == null)
            _attrs.remove(name);
        else
            _attrs.put(name, o);
    }

    public void removeAttribute(String name) {
        if (name != null)
            _attrs.remove(name);
    }

    public String getInitParameter(String name) {
        return (name == null) ? null : _initParams.getProperty(name);
    }

    public Enumeration getInitParameterNames() {
        return _initParams.keys();
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        WServletEntity se = getServletEntity(name);
        return (se == null) ? null : new WNamedDispatcher(_runner, this, se);
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        // The path is relative to the context, so "/x" in "/shop" dispatches to "/shop/x".
        if (path == null || !path.startsWith("/"))
            throw new IllegalArgumentException(
                    _res.getProp("servlet.NSServletContext.msg_illegalArgumentException"));
        return new NSRequestDispatcher(_contextPath + path, this);
    }

    public String getRealPath(String path) {
        // The path is resolved under the application folder, with no check that the file exists.
        return (path == null) ? null : new File(_folder, path).getPath();
    }

    public URL getResource(String path) throws MalformedURLException {
        if (path == null || !path.startsWith("/"))
            throw new MalformedURLException(
                    _res.getProp("servlet.NSServletContext.msg_malformedURLException"));
        // A missing file yields null rather than an exception.
        File f = new File(getRealPath(path));
        return f.exists() ? f.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            URL u = getResource(path);
            // Any failure to open the resource also yields null.
            return (u == null) ? null : u.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The entries of the folder under path, as "path/name", with a trailing '/' for folders.
     */
    public Set getResourcePaths(String path) {
        if (path == null || !path.startsWith("/"))
            return null;
        File dir = new File(getRealPath(path));
        String[] names = dir.list();
        // list returns null when the path is not a readable directory.
        if (names == null)
            return null;
        // For "/img" holding a.png and a folder sub, the result is "/img/a.png" and "/img/sub/".
        String prefix = path.endsWith("/") ? path : path + "/";
        Set set = new HashSet();
        for (int i = 0; i < names.length; i++)
            set.add(prefix + names[i] + (new File(dir, names[i]).isDirectory() ? "/" : ""));
        return set;
    }

    public String getMimeType(String file) {
        int dot = (file == null) ? -1 : file.lastIndexOf('.');
        // Looks up the text after the last dot in the host's mime map for this handle, so
        // "a.tar.gz" gives "gz"; a name with no dot gives null.
        return (dot < 0) ? null : CWebAppSupport.getMimeType(_handle, file.substring(dot + 1));
    }

    /**
     * The web-app of this virtual server with the longest context path that uri lies under.
     */
    public ServletContext getContext(String uri) {
        if (uri == null)
            return null;
        // Sibling applications of the same virtual server compete, and the longest context wins,
        // so "/shop/cart" picks "/shop" over "".
        WebApplication found = contains(uri) ? this : null;
        Vector apps = _vs.getWebApps();
        for (int i = 0; i < apps.size(); i++) {
            WebApplication app = (WebApplication) apps.elementAt(i);
            if (app.contains(uri) && (found == null
                    || app._contextPath.length() > found._contextPath.length()))
                found = app;
        }
        return found;
    }

    boolean contains(String uri) {
        int len = _contextPath.length();
        // The boundary check keeps "/shopping" out of "/shop"; the root context "" contains every
        // uri that starts with '/'.
        return uri.startsWith(_contextPath) && (uri.length() == len || uri.charAt(len) == '/');
    }

    public String getServerInfo() {
        return _runner.getNSServletServer().getServerInfo();
    }

    public void log(String msg) {
        // All context logging goes to the virtual server's log at info level.
        LogUtil.logInfo(_vsId, msg);
    }

    public void log(Exception exception, String msg) {
        log(msg, exception);
    }

    public void log(String msg, Throwable t) {
        LogUtil.logInfo(_vsId, msg);
        // The stack trace is written as a second info entry.
        LogUtil.logInfo(_vsId, LogUtil.getStackTrace(t));
    }

    public int getMajorVersion() {
        // Together with getMinorVersion, this reports Servlet API 2.3.
        return 2;
    }

    public int getMinorVersion() {
        return 3;
    }

    public String getServletContextName() {
        return _displayName;
    }

    // deprecated; as in NSServletContext, no servlet is handed out
    public Servlet getServlet(String name) throws ServletException {
        return null;
    }

    public Enumeration getServlets() {
        return (new Vector()).elements();
    }

    public Enumeration getServletNames() {
        return (new Vector()).elements();
    }
}
