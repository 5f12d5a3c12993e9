/*
 * Builds the engine from the configuration folder by reading contexts, servlets, rules and virtual
 * servers into tables, then loads the startup servlets and each web application's startup
 * servlets. Each service(handle) call either finds the handle in _active and treats it as an
 * include or forward re-entering the request in progress, or registers a new session and routes it
 * to an SSI tag servlet, a web application, or a rule-mapped servlet or JSP page. The _active
 * table links those nested calls to the outer request's request and response objects, and the
 * outer call removes the entry, updates sessions and invalidates the session when it ends. JSP and
 * SSI entities are made on first use and cached by key. destroy() tears down entities, virtual
 * servers and session managers in that order, and the IServletStat methods report on the same
 * contexts.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.JSPMap;
import com.meltatra.server.http.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

/**
 * The engine as the host web server sees it. It is created on a configuration folder
 * (server.properties, contexts.properties, servlets.properties, rules.properties and
 * virtual-servers.properties) and called once per request with the request's native handle;
 * an internalRedirect of the host calls it again with the same handle.
 */
public class NSServletRunner implements IServletStat {

    /**
     * Class used when a context configures no session manager class of its own.
     */
    static final String DEFAULT_SESSION_MANAGER = "com.meltatra.server.http.session.IWSSessionManager";
    static final String DEFAULT_CONTEXT = "default";
    /**
     * Names in rules.properties that mean JSP pages rather than a servlet.
     */
    static final String JSP_RULE = "jsp";
    /**
     * "jsp" gives JSP_10 entities and "jsp092" gives JSP_092 entities; only the latter also
     * register a class cache with JSPCompiler.
     */
    static final String JSP092_RULE = "jsp092";

    /**
     * Absolute, so every relative path that path() resolves is anchored to one fixed folder.
     */
    private String _configDir;
    private NSServletServer _server;
    /**
     * Contexts by name; servlets.properties names the context of each servlet through this table.
     */
    private Hashtable _contexts = new Hashtable();
    /**
     * The same contexts in creation order; contextOf walks this order, so among equal base URIs
     * the earlier context wins.
     */
    private Vector _contextList = new Vector();
    /**
     * Entities of servlets.properties by servlet name; the values of rules.properties are looked
     * up here at request time.
     */
    private Hashtable _servlets = new Hashtable();
    private Properties _rules;
    /**
     * Keyed by "uri|version"; a page that is not found is not cached, so it is probed again on the
     * next request.
     */
    private Hashtable _jspEntities = new Hashtable();
    /**
     * Keyed by class, codebase and the tag's parameters, so one class with different parameters
     * gets separate entities.
     */
    private Hashtable _ssiEntities = new Hashtable();
    // web application -> the NS context that compiles and loads its JSP pages
    private Hashtable _jspContexts = new Hashtable();
    /**
     * One per entry of virtual-servers.properties; findWebApp searches the web applications of all
     * of them.
     */
    private Vector _virtualServers = new Vector();
    /**
     * Only managers whose init and startReaper succeeded are added; destroy() closes these.
     */
    private Vector _sessionManagers = new Vector();
    /**
     * Handle to the session of the request in progress; a second service() call with the same
     * handle finds it here.
     */
    private Hashtable _active = new Hashtable();
    /**
     * Shared by every runner in the class loader; nextWebAppHandle hands out 1, 2, 3 and so on.
     */
    private static long _webAppHandles = 0;

    public NSServletRunner(String configDir) throws Exception {
        _configDir = new File(configDir).getAbsolutePath();
        IWSJavaC.init();
        // Jasper's log output goes through a CustomLogger.
        org.apache.jasper.Constants.jasperLog = new CustomLogger();
        // A missing file yields empty Properties, so docroot then defaults to the configuration
        // folder itself and no mime table is read.
        Properties server = load("server.properties");
        _server = new NSServletServer(path(server.getProperty("docroot", ".")),
                path(server.getProperty("mimeTypes")));

        Properties all = load("contexts.properties");
        // Context names are the parts of the keys before their first dot.
        Vector names = prefixes(all);
        // The default context exists even when contexts.properties is absent; when the file does
        // not name it, it goes first.
        if (!names.contains(DEFAULT_CONTEXT))
            names.insertElementAt(DEFAULT_CONTEXT, 0);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            NSContextProperties ce = new NSContextProperties();
            ce.setName(name);
            setProperties(ce, all, name);
            // An unset docroot inherits the server's; a relative one resolves against the
            // configuration folder.
            ce.setDocRoot(ce.getDocRoot() == null ? _server.getDocRoot() : path(ce.getDocRoot()));
            ce.setClassPath(classPath(ce.getClassPath()));
            // Example: context "shop" with no tempDir gets <java.io.tmpdir>/nsservlet-shop.
            ce.setTempDir(ce.getTempDir() == null
                    ? new File(System.getProperty("java.io.tmpdir"), "nsservlet-" + name).getPath()
                    : path(ce.getTempDir()));
            // The result of mkdirs is not checked; a folder that cannot be made shows up later,
            // when something is written there.
            new File(ce.getTempDir()).mkdirs();
            String cls = ce.getSessionManagerClassName();
            // createSessionManager may return null; the context is still created, and the
            // IServletStat getters then report 0 or null for it.
            IWSHttpSessionManager mgr = createSessionManager(cls == null ? DEFAULT_SESSION_MANAGER
                    : cls, sessionContext(ce.getSessionManagerArgs(), name));
            NSServletContext ctx = new NSServletContext(name, this, mgr, ce);
            ctx.setDocRoot(ce.getDocRoot());
            _contexts.put(name, ctx);
            _contextList.addElement(ctx);
        }

        // Same prefix scheme: a key such as "hello.className" goes to the bean setter whose name
        // matches setClassName, ignoring case.
        all = load("servlets.properties");
        names = prefixes(all);
        Vector startup = new Vector();
        for (int i = 0; i < names.size(); i++) {
            NSServletProperties sp = new NSServletProperties();
            sp.setName((String) names.elementAt(i));
            setProperties(sp, all, sp.getName());
            NSServletContext ctx = (NSServletContext) _contexts.get(sp.getContext());
            // Such servlets stay out of _servlets, so rules naming them map to nothing.
            if (!sp.isValid() || ctx == null) {
                LogUtil.logWarning("servlet " + sp.getName() + ": no class or unknown context "
                        + sp.getContext());
                continue;
            }
            NSServletEntity se = new NSServletEntity(sp.getName(), ctx, sp.getClassName(),
                    classPath(sp.getClassPath()), null, null, sp.getInitArgs(),
                    NSServletEntity.SERVLET, 0);
            _servlets.put(sp.getName(), se);
            // These are only loaded after the rules and virtual servers exist, at the end of the
            // constructor.
            if (sp.getLoadOnStartup())
                startup.addElement(se);
        }
        // Rules name servlets by string and are resolved per request, so their order relative to
        // servlets.properties does not matter.
        _rules = load("rules.properties");

        all = load("virtual-servers.properties");
        // Each property is an id mapped to a folder, which is resolved against the configuration
        // folder.
        for (Enumeration e = all.propertyNames(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            _virtualServers.addElement(new VirtualServer(this, id, path(all.getProperty(id))));
        }

        for (int i = 0; i < startup.size(); i++) {
            NSServletEntity se = (NSServletEntity) startup.elementAt(i);
            // A failing startup servlet is logged and skipped, so it does not stop the
            // constructor.
            try {
                se.update();
            } catch (Exception ex) {
                LogUtil.logWarning(se.getServletName() + ": " + LogUtil.getStackTrace(ex));
            }
        }
        // Web applications run their own load-on-startup after the runner's servlets.
        for (int i = 0; i < _virtualServers.size(); i++) {
            Vector apps = ((VirtualServer) _virtualServers.elementAt(i)).getWebApps();
            for (int j = 0; j < apps.size(); j++)
                ((WebApplication) apps.elementAt(j)).loadOnStartup();
        }
    }

    // --- configuration helpers ---

    private Properties load(String file) throws IOException {
        // A missing file, or a path that is a folder, gives empty Properties, so every
        // configuration file is optional.
        Properties p = new Properties();
        File f = new File(_configDir, file);
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        }
        return p;
    }

    /**
     * A path of the configuration, relative to the configuration folder unless absolute.
     */
    String path(String p) {
        // Null passes through, so unset optional settings stay null.
        if (p == null)
            return null;
        File f = new File(p);
        return (f.isAbsolute() ? f : new File(_configDir, p)).getAbsolutePath();
    }

    /**
     * Null passes through, so a servlet or context without a class path keeps null.
     */
    private String classPath(String cp) {
        if (cp == null)
            return null;
        StringBuffer sb = new StringBuffer();
        // StringTokenizer drops empty elements; each remaining element goes through path().
        // Example with ':' as separator: "lib/a.jar:/opt/b.jar" gives
        // /etc/ns/lib/a.jar:/opt/b.jar.
        StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
        while (st.hasMoreTokens()) {
            if (sb.length() > 0)
                sb.append(File.pathSeparatorChar);
            sb.append(path(st.nextToken()));
        }
        return sb.toString();
    }

    /**
     * Distinct first key segments in Properties enumeration order, which is hash order rather than
     * file order; keys "a.x", "a.y" and "b" give a and b.
     */
    private static Vector prefixes(Properties all) {
        Vector names = new Vector();
        for (Enumeration e = all.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            int dot = key.indexOf('.');
            String name = (dot < 0) ? key : key.substring(0, dot);
            if (!names.contains(name))
                names.addElement(name);
        }
        return names;
    }

    /**
     * Sets each "prefix.property" of all through the bean's setter of that name; "prefix.x.y"
     * puts y into the Properties that getX() returns.
     */
    private static void setProperties(Object bean, Properties all, String prefix) throws Exception {
        // Only setters declared by the bean's own class are considered here, while nested getters
        // go through getMethod, which includes public inherited ones.
        Method[] methods = bean.getClass().getDeclaredMethods();
        for (Enumeration e = all.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Matching on prefix plus a dot keeps prefix "a" from taking keys of "ab".
            if (!key.startsWith(prefix + "."))
                continue;
            String prop = key.substring(prefix.length() + 1);
            String value = all.getProperty(key).trim();
            int dot = prop.indexOf('.');
            // Only the first dot splits: prefix "hello" with key "hello.initArgs.greeting=hi"
            // calls getInitArgs() and puts greeting=hi into it.
            if (dot > 0) {
                Method g = bean.getClass().getMethod("get" + prop.substring(0, 1).toUpperCase()
                        + prop.substring(1, dot));
                ((Properties) g.invoke(bean)).put(prop.substring(dot + 1), value);
                continue;
            }
            Method setter = null;
            // Case-insensitive, and the last matching method wins, so "classname" reaches
            // setClassName and a boolean setter named setIsX can be set through "x".
            for (int i = 0; i < methods.length; i++) {
                String n = methods[i].getName();
                if (methods[i].getParameterTypes().length == 1
                        && (n.equalsIgnoreCase("set" + prop) || n.equalsIgnoreCase("setIs" + prop)))
                    setter = methods[i];
            }
            if (setter == null) {
                LogUtil.logWarning("unknown property " + key);
                continue;
            }
            // Only int and boolean are converted; a bad integer throws NumberFormatException out
            // of the constructor, and any boolean value other than "true" in any case becomes
            // false.
            Class t = setter.getParameterTypes()[0];
            setter.invoke(bean, (t == int.class) ? Integer.valueOf(value)
                    : (t == boolean.class) ? Boolean.valueOf(value) : (Object) value);
        }
    }

    // --- members the contexts, web applications and dispatchers use ---

    NSServletServer getNSServletServer() {
        return _server;
    }

    /**
     * Synchronized and static, so handles stay unique across threads and runners.
     */
    static synchronized long nextWebAppHandle() {
        return ++_webAppHandles;
    }

    String getDefaultSessionManagerName() {
        return DEFAULT_SESSION_MANAGER;
    }

    /**
     * Makes a session manager from its class name, initializes it with props (a relative
     * session-data-dir is taken from the configuration folder) and starts its reaper; null
     * when that fails. The runner closes every manager it made in destroy().
     */
    IWSHttpSessionManager createSessionManager(String className, Properties props) {
        // This rewrites the caller's props in place, so the context keeps the resolved folder.
        String dataDir = props.getProperty("session-data-dir");
        if (dataDir != null)
            props.setProperty("session-data-dir", path(dataDir));
        try {
            // The class needs a no-argument constructor that is reachable here.
            IWSHttpSessionManager mgr = (IWSHttpSessionManager) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            mgr.init(props);
            mgr.startReaper(props);
            _sessionManagers.addElement(mgr);
            return mgr;
        } catch (Throwable e) {
            LogUtil.logFailure(className + ": " + LogUtil.getStackTrace(e));
            return null;
        }
    }

    /**
     * Gives props the session-context-name of the manager made from them, unless one is
     * configured: it names the manager's lock set and memory-mapped file.
     */
    static Properties sessionContext(Properties props, String name) {
        // Example: context "my app" gets session-context-name "my_app".
        if (props.getProperty("session-context-name") == null)
            props.setProperty("session-context-name", name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return props;
    }

    NSServletEntity getServletByScriptName(String uri, String host, String ip) {
        String rule = matchRule(uri);
        // Rule values are names of servlets.properties entries; a JSP rule value finds no servlet
        // of that name unless one is configured under it.
        return (rule == null) ? null : (NSServletEntity) _servlets.get(_rules.getProperty(rule));
    }

    /**
     * The rule of rules.properties that maps uri: the exact URI, else the longest "/prefix/*",
     * else "*.extension"; null when none does.
     */
    private String matchRule(String uri) {
        // An exact rule always beats prefix and extension rules.
        if (_rules.getProperty(uri) != null)
            return uri;
        String best = null;
        for (Enumeration e = _rules.propertyNames(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            if (p.endsWith("/*")) {
                String prefix = p.substring(0, p.length() - 2);
                if ((uri.equals(prefix) || uri.startsWith(prefix + "/"))
                        && (best == null || !best.endsWith("/*") || best.length() < p.length()))
                    best = p;
            } else if (p.startsWith("*.") && best == null && uri.endsWith(p.substring(1))) {
                best = p;
            }
        }
        return best;
    }

    String getURIByName(String servletName) {
        // Extension rules name no URI and are skipped; among several rules for one servlet the
        // first in hash order is returned.
        for (Enumeration e = _rules.propertyNames(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            if (servletName.equals(_rules.getProperty(p)) && !p.startsWith("*."))
                return p.endsWith("/*") ? p.substring(0, p.length() - 2) : p;
        }
        return null;
    }

    NSServletConfig getServletConfig(String name) {
        NSServletEntity se = (NSServletEntity) _servlets.get(name);
        return (se == null) ? null : se.getServletConfig();
    }

    // --- requests ---

    /**
     * Serves the request of the native handle; false when no servlet, page or web application
     * takes it, so that the host serves it itself.
     */
    public boolean service(long handle) {
        Long key = new Long(handle);
        NSServletSession active = (NSServletSession) _active.get(key);
        // A known handle means the host's internalRedirect brought the current request back in, so
        // it runs as an include or forward on the same objects.
        if (active != null)
            return dispatch(active);
        NSServletSession s = new NSServletSession(handle);
        // Registered before serving so that those nested calls can find it.
        _active.put(key, s);
        try {
            return s.isSSI() ? serviceSSI(s) : serviceRequest(s);
        } finally {
            _active.remove(key);
            if (s.getHttpServletRequest() != null)
                s.getHttpServletRequest().updateSessions();
            s.invalidate();
        }
    }

    /**
     * What a URI of the NS contexts maps to: the entity, and its servlet path and path info.
     */
    private Object[] findTarget(String uri) {
        // Result is {entity, servlet path, path info}, or null when nothing maps the URI.
        String rule = matchRule(uri);
        String name = (rule == null) ? null : _rules.getProperty(rule);
        // An unmapped .jsp URI is treated as a JSP_10 page.
        if (rule == null && uri.endsWith(".jsp"))
            name = JSP_RULE;
        if (JSP_RULE.equals(name) || JSP092_RULE.equals(name)) {
            NSServletEntity se = jspEntity(uri, JSP_RULE.equals(name) ? NSServletEntity.JSP_10
                    : NSServletEntity.JSP_092);
            // A missing page gives null, so the caller returns false and the host serves the URI
            // itself.
            return (se == null) ? null : new Object[] { se, uri, null };
        }
        NSServletEntity se = (name == null) ? null : (NSServletEntity) _servlets.get(name);
        if (se == null)
            return null;
        // rule is not null here: without a rule, name is either a JSP rule, handled above, or
        // null, which returned.
        if (rule.endsWith("/*")) {
            String sp = rule.substring(0, rule.length() - 2);
            return new Object[] { se, sp, uri.length() > sp.length() ? uri.substring(sp.length()) : null };
        }
        return new Object[] { se, uri, null };
    }

    /**
     * The NS context whose base URI is the longest prefix of uri.
     */
    private NSServletContext contextOf(String uri) {
        // The default context wins when no base URI is a prefix; contexts without a base URI never
        // win.
        NSServletContext best = (NSServletContext) _contexts.get(DEFAULT_CONTEXT);
        int len = -1;
        for (int i = 0; i < _contextList.size(); i++) {
            NSServletContext ctx = (NSServletContext) _contextList.elementAt(i);
            String base = ctx.getContextProperties().getBaseURI();
            if (base != null && uri.startsWith(base) && base.length() > len) {
                best = ctx;
                len = base.length();
            }
        }
        return best;
    }

    private NSServletEntity jspEntity(String uri, int version) {
        // The version is part of the key since one page can be served under both rules.
        String key = uri + "|" + version;
        NSServletEntity se = (NSServletEntity) _jspEntities.get(key);
        if (se != null)
            return se;
        WebApplication app = findWebApp(uri);
        // A page inside a web application compiles in that application's JSP context; other pages
        // use the NS context whose base URI covers them.
        NSServletContext ctx = (app == null) ? contextOf(uri) : jspContext(app);
        File page = new File(ctx.getRealPath(uri));
        if (!page.isFile())
            return null;
        try {
            // "../ClassCache" is a sibling of the context's temp folder; canonical form removes
            // the "..", so /tmp/nsservlet-default gives /tmp/ClassCache, shared by contexts with
            // the same parent.
            File cache = new File(ctx.getContextProperties().getTempDir(), "../ClassCache")
                    .getCanonicalFile();
            cache.mkdirs();
            if (version == NSServletEntity.JSP_092)
                JSPCompiler.setClassCache(JSPMap.pathToCache(page.getAbsolutePath()), cache.getPath());
            se = new NSServletEntity(uri, ctx, null, cache.getPath(), page, null, new Properties(),
                    NSServletEntity.JSP, version);
            if (app != null)
                se.getServletConfig()._context = app;
        } catch (IOException e) {
            return null;
        }
        _jspEntities.put(key, se);
        return se;
    }

    /**
     * The NS context that compiles and loads the JSP pages of a web application: the pages come
     * from the application's folder, compile against its classes and load under its class
     * loader; the pages themselves see the WebApplication as their ServletContext.
     */
    private NSServletContext jspContext(final WebApplication app) {
        // One per WebApplication, made on first use and never removed.
        NSServletContext ctx = (NSServletContext) _jspContexts.get(app);
        if (ctx != null)
            return ctx;
        // Pages get "jsp" and "ClassCache" subfolders of the application's temp folder.
        File tmp = (File) app.getAttribute("javax.servlet.context.tempdir");
        NSContextProperties ce = new NSContextProperties();
        ce.setTempDir(new File(tmp, "jsp").getPath());
        new File(ce.getTempDir()).mkdirs();
        ce.setClassPath(app.getClassLoader().getClassPath());
        ce.setSingleClassLoader(true);
        ctx = new NSServletContext(app.getContextPath(), this, app.getHttpSessionManager(), ce) {
            public String getRealPath(String path) {
                // Strips the context path first: "/shop/a.jsp" in context "/shop" asks the
                // application for "/a.jsp"; callers only pass URIs that the application contains.
                return app.getRealPath(path.substring(app.getContextPath().length()));
            }
        };
        // Page classes load through an NSServletLoader built on the application's class loader and
        // this ClassCache folder.
        ctx.setClassLoader(new NSServletLoader(app.getClassLoader(), null,
                new File(tmp, "ClassCache").getPath(), false));
        _jspContexts.put(app, ctx);
        return ctx;
    }

    private WebApplication findWebApp(String uri) {
        WebApplication best = null;
        for (int i = 0; i < _virtualServers.size(); i++) {
            Vector apps = ((VirtualServer) _virtualServers.elementAt(i)).getWebApps();
            for (int j = 0; j < apps.size(); j++) {
                WebApplication app = (WebApplication) apps.elementAt(j);
                // The longest context path among all virtual servers wins, and on a tie the first
                // one found stays.
                if (app.contains(uri) && (best == null
                        || app.getContextPath().length() > best.getContextPath().length()))
                    best = app;
            }
        }
        return best;
    }

    private boolean serviceRequest(NSServletSession s) {
        String uri = s.getRequestURI();
        WebApplication app = findWebApp(uri);
        // Web applications take a URI before any rule of rules.propertiess.
        if (app != null)
            return serviceWebApp(s, app, uri);
        Object[] t = findTarget(uri);
        if (t == null)
            return false;
        return serve((NSServletEntity) t[0], s, (String) t[1], (String) t[2], uri);
    }

    /**
     * A top-level request of an NS context's servlet or page.
     */
    private boolean serve(NSServletEntity se, NSServletSession s, String servletPath,
            String pathInfo, String uri) {
        // NS contexts use "" as the context path.
        NSHttpServletRequest req = new NSHttpServletRequest(s, se.getServletContext(), "",
                servletPath, pathInfo);
        NSHttpServletResponse res = new NSHttpServletResponse(s, req);
        // The result is ignored: at the top level any failure has already been answered with an
        // error, so the request counts as served.
        runEntity(se, req, res, s, uri, true);
        finish(req, res);
        return true;
    }

    /**
     * One &lt;SERVLET&gt; tag of a server-parsed page: the tag's class, loaded with the tag's
     * parameters as its init arguments.
     */
    private boolean serviceSSI(NSServletSession s) {
        String code = s.getSSIServletCode();
        // No servlet code in the tag gives false, leaving the tag to the host.
        if (code == null)
            return false;
        Properties props = s.getSSIServletInitProperties();
        String codebase = s.getSSIServletCodebase();
        String key = code + "|" + codebase + "|" + props;
        NSServletEntity se = (NSServletEntity) _ssiEntities.get(key);
        if (se == null) {
            String name = s.getSSIServletName();
            // The entity is named after the tag's name, or its class when the tag has none.
            se = new NSServletEntity(name == null ? code : name,
                    (NSServletContext) _contexts.get(DEFAULT_CONTEXT), code,
                    codebase == null ? null : classPath(codebase), null, null, props,
                    NSServletEntity.SERVLET, 0);
            _ssiEntities.put(key, se);
        }
        String uri = s.getRequestURI();
        // The whole URI is the servlet path, with no path info.
        return serve(se, s, uri, null, uri);
    }

    private boolean serviceWebApp(NSServletSession s, WebApplication app, String uri) {
        // Servlet path and path info come from the host's session rather than from the rules.
        NSHttpServletRequest req = new NSHttpServletRequest(s, app, app.getContextPath(),
                s.getServletPath(), s.getPathInfo());
        NSHttpServletResponse res = new NSHttpServletResponse(s, req);
        FormAuthenticator fa = app.getFormAuthenticator();
        // -2 lets the request go on to the servlet; any other result means the authenticator
        // answered, and only the output is flushed.
        if (fa != null && fa.Authenticate(req, res, s) != -2) {
            finish(req, res);
            return true;
        }
        // The host names the servlet through a request variable; a .jsp URI without one goes
        // through findTarget, jspEntity and the application's JSP context.
        String name = s.getRequestVariable("servlet-name");
        if (name == null && uri.endsWith(".jsp")) {
            Object[] t = findTarget(uri);
            if (t == null)
                return false;
            runEntity((NSServletEntity) t[0], req, res, s, uri, true);
        } else if (name == null || !runWebAppServlet(app, name, req, res, s, uri, true)) {
            return false;
        }
        finish(req, res);
        return true;
    }

    /**
     * Runs the web application's servlet of that name; false when it has none.
     */
    private boolean runWebAppServlet(WebApplication app, String name, NSHttpServletRequest req,
            NSHttpServletResponse res, NSServletSession s, String uri, boolean topLevel) {
        WServletEntity we = app.getServletEntity(name);
        if (we == null)
            return false;
        String jspFile = we.getServletConfig().getJspFile();
        if (jspFile != null) {
            // A servlet bound to a JSP file sends the host to the page, which comes back through
            // service() and dispatch(); jspFile "a.jsp" in context "/shop" gives "/shop/a.jsp".
            boolean ran = s.internalRedirect(app.getContextPath()
                    + (jspFile.startsWith("/") ? "" : "/") + jspFile, true);
            if (!ran && topLevel)
                sendError(res, 404);
            // The top level counts as handled even on failure, since a 404 was sent; a nested call
            // reports whether the page ran.
            return topLevel || ran;
        }
        NSServletWrapper w = app.getServletWrapper(name);
        try {
            // The application's existing wrapper is reused; only when it has none is the servlet
            // loaded and initialized here.
            if (w == null)
                w = we.loadAndInitServlet();
        } catch (ServletException e) {
            // In a nested call the exception is stored for the dispatcher to see, and dispatch()
            // checks for it.
            if (!topLevel) {
                req.setStoredException(e);
                return true;
            }
            sendError(res, (e instanceof UnavailableException) ? 503 : 500);
            return true;
        }
        if (w == null) {
            sendError(res, 500);
            return true;
        }
        req.setServletWrapper(w);
        // 0 means the servlet ran or the failure was already answered.
        return invokeServletService(uri, w, req, res, s, app, topLevel) == 0;
    }

    /**
     * An include or forward that the host's internalRedirect brought back to the engine for the
     * same request.
     */
    private boolean dispatch(NSServletSession s) {
        // These are the outer request's objects, reused for the include or forward.
        NSHttpServletRequest req = s.getHttpServletRequest();
        NSHttpServletResponse res = s.getHttpServletResponse();
        String uri = s.getRequestURI();
        WebApplication app = findWebApp(uri);
        String name = s.getRequestVariable("servlet-name");
        Object[] t = null;
        // Without a web application, or for an unnamed .jsp in one, the rules choose the target; a
        // web application with no servlet name gives false.
        if (app == null || (name == null && uri.endsWith(".jsp"))) {
            t = findTarget(uri);
            if (t == null)
                return false;
        } else if (name == null) {
            return false;
        }
        String ctxPath = (app == null) ? "" : app.getContextPath();
        // Named servlets and pages inside a web application take the host's servlet path with the
        // application's context path; NS entities take the paths from findTarget with "".
        RequestParameterCache saved = (t == null || app != null)
                ? req.enterDispatch(ctxPath, s.getServletPath(), s.getPathInfo())
                : req.enterDispatch("", (String) t[1], (String) t[2]);
        // The context and wrapper are restored in finally, so the outer servlet sees its own again
        // after an include.
        WServletContext savedCtx = req.getWServletContext();
        NSServletWrapper savedWrapper = req.getServletWrapper();
        try {
            if (t != null) {
                // A page inside a web application sees the application; an NS entity sees its own
                // context.
                req.setWServletContext(app != null ? app
                        : (WServletContext) ((NSServletEntity) t[0]).getServletContext());
                return runEntity((NSServletEntity) t[0], req, res, s, uri, false) == 0;
            }
            req.setWServletContext(app);
            return runWebAppServlet(app, name, req, res, s, uri, false)
                    && req.getStoredException() == null;
        } finally {
            req.setWServletContext(savedCtx);
            req.setServletWrapper(savedWrapper);
            req.leaveDispatch(saved);
        }
    }

    private int runEntity(NSServletEntity se, NSHttpServletRequest req, NSHttpServletResponse res,
            NSServletSession s, String uri, boolean topLevel) {
        // Returns 0 when the request is answered and -1 when a nested call failed, the same codes
        // as invokeServletService.
        try {
            se.update(req, res);
        } catch (Exception e) {
            // A nested failure is stored in the request and left to the dispatcher; at the top
            // level it is logged and answered with 500.
            if (!topLevel) {
                req.setStoredException(e);
                return -1;
            }
            LogUtil.logWarning(se.getServletName() + ": " + LogUtil.getStackTrace(e));
            sendError(res, 500);
            return 0;
        }
        NSServletWrapper w = se.getServletWrapper();
        // No wrapper after update means nothing can run: 500 at the top level, -1 when nested.
        if (w == null) {
            if (topLevel)
                sendError(res, 500);
            return topLevel ? 0 : -1;
        }
        req.setServletWrapper(w);
        return invokeServletService(uri, w, req, res, s, null, topLevel);
    }

    /**
     * Services the request with the wrapped servlet; 0 when it ran, -1 when a dispatched servlet
     * failed (its exception is then stored in the request). At the top level an exception gives
     * the error page of the wrapper, or status 500 (503 for an unavailable servlet).
     */
    int invokeServletService(String uri, NSServletWrapper w, NSHttpServletRequest req,
            NSHttpServletResponse res, NSServletSession s, WebApplication app, boolean topLevel) {
        Servlet servlet = w.getServlet();
        NSServletConfig config = w.getServletConfig();
        // A servlet that is missing or marked unavailable gives 503 at the top level and -1 when
        // nested.
        if (servlet == null || (config != null && !config.isAvailable())) {
            if (topLevel)
                sendError(res, 503);
            return topLevel ? 0 : -1;
        }
        // Paired with release() in finally, so every acquired wrapper is released on any outcome.
        w.acquire();
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        try {
            // The servlet runs with its own class loader as the context loader; the previous one
            // is put back in finally.
            Thread.currentThread().setContextClassLoader(servlet.getClass().getClassLoader());
            servlet.service(req, res);
            return 0;
        } catch (Exception e) {
            if (!topLevel) {
                req.setStoredException(e);
                return -1;
            }
            LogUtil.logWarning(uri + ": " + LogUtil.getStackTrace(e));
            if (e instanceof UnavailableException) {
                UnavailableException ue = (UnavailableException) e;
                // A permanent exception marks the config for good; otherwise it is unavailable for
                // the given seconds, so 30 gives 30000 milliseconds.
                if (config != null && ue.isPermanent())
                    config.setPermanentlyUnavailable();
                else if (config != null)
                    config.setUnAvailable(ue.getUnavailableSeconds() * 1000L);
                sendError(res, 503);
                return 0;
            }
            // The error page is looked up by exception class name and is only used while nothing
            // has been committed.
            String errorUri = w.getErrorURI(e.getClass().getName());
            if (errorUri != null && !res.isCommitted()) {
                res.clearOutputStream();
                req.setAttribute("javax.servlet.error.exception", e);
                // String.valueOf turns a null message into "null".
                req.setAttribute("javax.servlet.error.message", String.valueOf(e.getMessage()));
                req.setAttribute("javax.servlet.error.request_uri", uri);
                s.setResponseStatus(500, null);
                req.setRequestType(2);
                // The error page runs through the host and comes back into service() as a dispatch
                // on this same request.
                s.internalRedirect(errorUri, true);
                req.setRequestType(0);
            } else {
                sendError(res, 500);
            }
            return 0;
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
            w.release();
        }
    }

    private static void sendError(NSHttpServletResponse res, int status) {
        // A committed response can no longer take a status, so the error is dropped; an
        // IOException is ignored for the same reason.
        try {
            if (!res.isCommitted())
                res._sendError(status, null);
        } catch (IOException e) {
        }
    }

    /**
     * Ends a top-level request: the buffered output goes to the host. The sessions the request
     * used go back to their managers when service() returns, whatever path the request took.
     */
    private void finish(NSHttpServletRequest req, NSHttpServletResponse res) {
        try {
            // An IOException while flushing is ignored, since the request is over.
            res.flushOutputStream(false);
        } catch (IOException e) {
        }
    }

    /**
     * Destroys every servlet, the web applications and the session managers.
     */
    public void destroy() {
        // A snapshot of every servlet, JSP and SSI entity; they are destroyed before the virtual
        // servers, and the session managers are closed last.
        Vector all = new Vector(_servlets.values());
        all.addAll(_jspEntities.values());
        all.addAll(_ssiEntities.values());
        for (int i = 0; i < all.size(); i++)
            ((NSServletEntity) all.elementAt(i)).destroyServlet();
        for (int i = 0; i < _virtualServers.size(); i++)
            ((VirtualServer) _virtualServers.elementAt(i)).destroy();
        for (int i = 0; i < _sessionManagers.size(); i++)
            ((IWSHttpSessionManager) _sessionManagers.elementAt(i)).close();
    }

    // --- IServletStat ---

    public Enumeration getAllContexts() {
        // NS contexts come first in creation order, then each virtual server's web applications.
        Vector v = new Vector(_contextList);
        for (int i = 0; i < _virtualServers.size(); i++)
            v.addAll(((VirtualServer) _virtualServers.elementAt(i)).getWebApps());
        return v.elements();
    }

    public String getContextName(ServletContext ctx) {
        // Expects an NSServletContext or a WebApplication, the types that getAllContexts yields.
        return (ctx instanceof NSServletContext) ? ((NSServletContext) ctx).getName()
                : ((WebApplication) ctx).getContextPath();
    }

    private static IWSHttpSessionManager managerOf(ServletContext ctx) {
        // ctx must be a WServletContext, or the cast throws.
        return ((WServletContext) ctx).getHttpSessionManager();
    }

    public int getMaxSession(ServletContext ctx) {
        IWSHttpSessionManager mgr = managerOf(ctx);
        // A context whose manager could not be made reports 0 here and in getSessionCount.
        return (mgr == null) ? 0 : mgr.getMaxSession();
    }

    public int getSessionCount(ServletContext ctx) {
        IWSHttpSessionManager mgr = managerOf(ctx);
        return (mgr == null) ? 0 : mgr.getSessionCount();
    }

    public String getSessionManagerClassName(ServletContext ctx) {
        IWSHttpSessionManager mgr = managerOf(ctx);
        return (mgr == null) ? null : mgr.getClass().getName();
    }
}
