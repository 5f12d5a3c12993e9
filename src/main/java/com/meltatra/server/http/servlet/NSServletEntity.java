/*
 * Loads one servlet or JSP on demand and replaces it when its monitored file changes. update() is
 * the entry point: it calls load() when no instance exists or MonUtil reports the path modified.
 * load() builds a class path and picks a loader, compiles a JSP first if needed, then
 * instantiates, wraps and initialises the class, dropping `_servlet` on failure so the next
 * update() retries. The constructor registers any declared file with MonUtil. The optional
 * semaphore is held from compilation through instantiation, but not during init().
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.CfgUtil;
import com.meltatra.server.http.util.JSPMap;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.MonUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.SemUtil;

import java.io.File;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.jasper.EmbededServletOptions;
import org.apache.jasper.JspEngineContext;
import org.apache.jasper.servlet.JasperLoader;

/**
 * Represents a servlet.
 */
public class NSServletEntity {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an instance of NSServletEntity.
	 * @param servletName Servlet Name.
	 * @param context Servlet Context.
	 * @param className Servlet Class Name.
	 * @param classPath Servlet Class Path.
	 * @param classFile Servlet Class File.
	 * @param baseDir Servlet Base Directory.
	 * @param props Servlet Properties.
	 * @param type Servlet Type; (JSP or SERVLET).
	 * @param jspVersion JSP version; (JSP 1.x or JSP 0.9.2).
	 */
    public NSServletEntity(String servletName, NSServletContext context,
            String className, String classPath, File classFile,
            String baseDir, Properties props, int type, int jspVersion) {
        super();
        _type = type;
        _jspVersion = jspVersion;
        _classname = className;
        _classpath = classPath;
        _servletName = servletName;
        _baseDir = baseDir;
        _props = props;
        _context = context;
        _servletFile = classFile;
        // A declared file is what update() later polls through MonUtil, and `_fileDecl` stops
        // load() from swapping it for the loader's class file.
        if (_servletFile != null) {
            _servletPath = classFile.getAbsolutePath();
            _fileDecl = true;
            MonUtil.add(_servletPath, null, 0);
            // The semaphore exists only for a JSP with a declared file when not in single-process
            // mode; every other entity leaves `_sem` null and skips each acquire and release.
            if ((_type == JSP) && (!CfgUtil.isSingleProcess())) {
                _sem = new SemUtil("JspSem");
            }
        }
        // The config keeps this same `_props` object when it is non-null, so later puts into
        // `_props` in load() are seen through `_config`.
        _config = new NSServletConfig(_servletName, _context, _props);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Servlet Type; SERVLET.
     */
    public static final int SERVLET = 0;

    /**
     * Servlet Type; JSP.
     */
    public static final int JSP = 1;

    /**
     * JSP version; 1.x.
     */
    public static final int JSP_10 = 100;

    /**
     * JSP version; 0.9.2.
     */
    public static final int JSP_092 = 92;

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Destroies a servlet.
     */
    void destroyServlet() {
        // The wrapper is destroyed but the reference is kept, so getServlet() still returns its
        // servlet afterwards.
        synchronized (this) {
            if (_servlet != null) {
                _servlet.destroy();
            }
        }
    }

    String getBaseDir() {
        return _baseDir;
    }

    String getClassName() {
        return _classname;
    }

    String getExceptionMsg() {
        return _lExceptionMsg;
    }

    Servlet getServlet() {
        Servlet s = null;
        // With no declared file the read is unsynchronised; otherwise it takes the same monitor as
        // update(), so it waits while a reload is in progress.
        if (_servletFile == null) {
            s = (_servlet != null ? _servlet.getServlet() : null);
        } else {
            synchronized (this) {
                s = (_servlet != null ? _servlet.getServlet() : null);
            }
        }
        return s;
    }

    NSServletConfig getServletConfig() {
        return _config;
    }

    NSServletContext getServletContext() {
        return _context;
    }

    File getServletFile() {
        return _servletFile;
    }

    String getServletName() {
        return _servletName;
    }

    String getServletPath() {
        return _servletPath;
    }

    NSServletWrapper getServletWrapper() {
        return _servlet;
    }

    private void load() throws Exception {
        load(null, null);
    }

    /**
     * Runs under update()'s lock. The request and response are only handed to the Jasper engine
     * context for JSP 1.x compilation; load() passes nulls.
     */
    private void load(NSHttpServletRequest req, NSHttpServletResponse res)
            throws Exception {
        String gclassPath = _context.getContextProperties().getClassPath();
        String classpath = _classpath;
        String cpath;

        // Entity path first, then the context path, e.g. "a.jar" and "lib" give "a.jar:lib" on
        // Unix. If both are null, cpath is null.
        if (classpath == null && gclassPath != null) {
            cpath = gclassPath;
        } else if (classpath != null && gclassPath != null) {
            cpath = classpath + File.pathSeparatorChar + gclassPath;
        } else {
            cpath = classpath;
        }
        boolean oneDynamicLoader = _context.getContextProperties()
                .isSingleClassLoader();
        boolean aggressiveCheck = _context.getContextProperties()
                .isModifiedCheckAggressive();
        NSServletLoader servletLoader = null;
        // A shared loader is created lazily and stored on the context, so later entities and
        // reloads reuse it. Otherwise every load gets a fresh loader.
        if (oneDynamicLoader) {
            servletLoader = _context.getClassLoader();
            if (servletLoader == null) {
                servletLoader = new NSServletLoader(cpath, false);
                _context.setClassLoader(servletLoader);
            }
        } else {
            servletLoader = new NSServletLoader(cpath, false);
        }
        // Overwritten on each load, so the attribute names the loader of the most recent load in
        // this context.
        _context.setAttribute("com.meltatra.server.http.servlet.classloader",
                servletLoader);
        Class c = null;
        Exception se = null;
        // From here each failure path releases the semaphore before rethrowing, and the success
        // path releases it after instantiation.
        if (_sem != null) {
            _sem.acquire();
        }
        String key = null;
        if (_type == JSP) {
            // Versions 100 and above take the Jasper path. Anything lower, such as 92, takes the
            // cached-class path below.
            if (_jspVersion >= JSP_10) {
                if (LogUtil.enableTrace) {
                    LogUtil.TRACE(6, "JSP: This is a jsp 1.x file\n");
                }
                try {
                    boolean isErrPage = false;
                    // With servlet properties, the scratch directory goes into them. Without them,
                    // the context-wide temp-dir attribute is replaced instead.
                    if (_props != null)
                        _props.put("scratchdir", "../ClassCache");
                    else
                        _context.setAttribute("javax.servlet.context.tempdir",
                                new File(new File("../ClassCache")
                                        .getAbsolutePath()));
                    // Built from `_config` and `_context`, so it sees the scratch directory set
                    // just above.
                    EmbededServletOptions options = new EmbededServletOptions(_config,
                            _context);
                    JasperLoader jspLoader = new JasperLoader();
                    jspLoader.setParentClassLoader(servletLoader);
                    jspLoader.setOptions(options);
                    if (LogUtil.enableTrace) {
                        LogUtil.TRACE(6,
                                "JSP: Before JSP1x compiler.compile, _servletName = "
                                        + _servletName + " _servletPath = "
                                        + _servletPath + " & dir = "
                                        + classpath + "classpath = " + cpath
                                        + "\n");
                    }
                    JspEngineContext ctxt = new JspEngineContext(jspLoader,
                            cpath, _context,
                            _servletName, isErrPage, options, req, res);
                    /*
                     * Compile the JSP with IWSJavaCompiler as the java
                     * compiler.
                     */
                    org.apache.jasper.compiler.Compiler jspCompiler = new JSPCompiler1x(ctxt);
                    jspCompiler.setJavaCompiler(new IWSJavaCompiler());
                    jspCompiler.compile();
                    String servletPkgName = ctxt.getServletPackageName();
                    // The generated class name is qualified when a package exists, e.g. package
                    // "p" and class "c" give "p.c". `c` stays null, so the class is loaded by the
                    // common code further down.
                    if (servletPkgName != null) {
                        _classname = servletPkgName + "."
                                + ctxt.getServletClassName();
                    } else {
                        _classname = ctxt.getServletClassName();
                    }
                    if (LogUtil.enableTrace) {
                        LogUtil.TRACE(6,
                                "JSP: JSP1x Compiler went through fine, _classname = "
                                        + _classname + "\n");
                    }
                } catch (Exception e) {
                    LogUtil.logInfo(_res
                            .getProp("servlet.NSServletEntity.msg_jspException")
                            + LogUtil.getStackTrace(e) + "\n");
                    // Dropping the old instance leaves getServlet() null, so the next update()
                    // tries the load again.
                    if (_servlet != null) { /* destroy the old instance */
                        _servlet.destroy();
                        _servlet = null;
                    }
                    if (_sem != null) {
                        _sem.release();
                    }
                    throw e;
                }
            } else {
                // The cache key gives both the class name and the class file. The cached class is
                // used only if it exists and is at least as new as the JSP source.
                key = JSPMap.pathToCache(_servletPath);
                boolean retry = true;
                _classname = JSPMap.cacheToClass(key);
                File classfile = JSPMap.cacheToClassFile(classpath, key);
                File jspfile = new File(_servletPath);
                if (LogUtil.enableTrace) {
                    LogUtil.TRACE(6, "load(): classfile=" + classfile.getPath()
                            + ", jspfile=" + jspfile.getPath());
                }
                if (classfile.exists()
                        && (classfile.lastModified() >= jspfile.lastModified())) {
                    // Class file is good.
                    try {
                        // A shared loader may still hold an older definition, so it is invalidated
                        // before the class is reloaded.
                        if (oneDynamicLoader) {
                            servletLoader.invalidate(_classname);
                        }
                        c = servletLoader.loadClass(_classname, true);
                        JSPCompiler.updateCache(key);
                        // Any failure to load the cached class leaves `retry` true and falls
                        // through to recompiling.
                        retry = false;
                    } catch (Exception ignored) {
                    }
                }
                if (retry) {
                    // Pre-compiled class not found. Try JavaCompiler.
                    try {
                        LogUtil
                                .logInfo(_res
                                        .getProp(
                                                "servlet.NSServletEntity.msg_recompilingJSPFile",
                                                _servletPath));
                        // After recompiling, `c` is still null, so the class named by the cache
                        // key is loaded by the common code below.
                        JSPCompiler.compileInstance(_servletPath);
                        if (LogUtil.enableTrace) {
                            LogUtil
                                    .TRACE(
                                            6,
                                            "load(): JSP file has been recompiled, "
                                                    + "servletPath="
                                                    + _servletPath);
                        }
                    } catch (Exception x) {
                        LogUtil.logWarning(_res.getProp(
                                "servlet.NSServletEntity.msg_jspCompileFailed",
                                x, LogUtil.getStackTrace(x)));
                        if (_servlet != null) { // Destroy the old servlet here.
                            _servlet.destroy();
                        }
                        _servlet = null;
                        if (_sem != null) {
                            _sem.release();
                        }
                        throw x;
                    }
                }

            }/* end of jsp 0.9.2 section */
        } /* end of jsp section */
        // Reached for plain servlets, for JSP 1.x after compiling, and for 0.9.2 when the cached
        // class was not used.
        if (c == null) {
            try {
                if (oneDynamicLoader) {
                    servletLoader.invalidate(_classname);
                }
                c = servletLoader.loadClass(_classname, true);

                // Only when no file was declared: the monitored path is switched to the loader's
                // class file, so update() notices when the class is rebuilt.
                if ((aggressiveCheck == true) && (c != null)
                        && (_fileDecl == false)) {

                    if (_servletFile != null) {
                        MonUtil.remove(_servletFile.getAbsolutePath());
                        _servletPath = null;
                        _servletFile = null;
                    }

                    _servletFile = servletLoader.getClassFile(_classname);
                    if (_servletFile != null) {
                        _servletPath = _servletFile.getAbsolutePath();
                        MonUtil.add(_servletPath, null, 0);
                    }
                }
            } catch (Exception x) {
                // The message is kept in `_lExceptionMsg` for getExceptionMsg() before rethrowing.
                _lExceptionMsg = _res.getProp(
                        "servlet.NSServletEntity.msg_unable2findClass",
                        _classname, x);
                LogUtil.logWarning(_lExceptionMsg);
                if (_sem != null) {
                    _sem.release();
                }
                _servlet = null;
                throw x;
            }
        }
        Servlet servlet = null;
        try {
            // The old wrapper is destroyed only after the new instance exists. On the failure
            // branches below it is just dropped.
            servlet = (Servlet) c.newInstance();
            if (_servlet != null) { /* destroy the old instance */
                _servlet.destroy();
            }
            // An error page is attached only on the 0.9.2 path, where `key` is set.
            _servlet = new NSServletWrapper(servlet, _servletName,
                    (key == null ? null : JSPCompiler.getErrorPage(key)));
        } catch (InstantiationException i) {
            _servlet = null;
            _lExceptionMsg = _res.getProp(
                    "servlet.NSServletEntity.msg_exceptionNewInstance",
                    _classname, i.toString());
            LogUtil.logWarning(_lExceptionMsg);
            se = i;
        } catch (IllegalAccessException | RuntimeException il) {
            // A class that is not a servlet, or a constructor that throws, fails the load the
            // same way.
            _servlet = null;
            _lExceptionMsg = _res.getProp(
                    "servlet.NSServletEntity.msg_exceptionNewInstance",
                    _classname, il.toString());
            LogUtil.logWarning(_lExceptionMsg);
            se = il;
        }
        // The semaphore is released before init(), so initialisation is not serialised by it. An
        // instantiation error is rethrown only after the release.
        if (_sem != null) {
            _sem.release();
        }
        if (se != null) {
            throw se;
        }

        // The thread context loader is set to the servlet's own loader for init() and restored in
        // finally, even when init() throws.
        ClassLoader savedLoader = Thread.currentThread()
                .getContextClassLoader();
        try {
            if (servlet != null) {
                // Only 0.9.2 JSPs get their file bytes as a config attribute before init().
                if (key != null) {
                    _config.setAttribute("jspFileBuffer",
                            JSPCompiler.getFileBytes(key));
                }
                Thread.currentThread().setContextClassLoader(
                        servlet.getClass().getClassLoader());
                servlet.init(_config);
                _servlet.setServletConfig(_config);
            }
        } catch (ServletException e) {
            _lExceptionMsg = _res.getProp(
                    "servlet.NSServletEntity.msg_servletExceptionInitFunc",
                    _classname, LogUtil.getStackTrace(e), LogUtil
                            .getStackTrace(e.getRootCause()));
            LogUtil.logWarning(_lExceptionMsg);
            // On init failure the wrapper is forgotten rather than destroyed, and the reference is
            // cleared so the next update() reloads.
            _servlet.forget();
            _servlet = null;
            throw e;
        } catch (Exception e) {
            _lExceptionMsg = _res.getProp(
                    "servlet.NSServletEntity.msg_exceptionInitFunc", _classname,
                    e.toString(), LogUtil.getStackTrace(e));
            LogUtil.logFailure(_lExceptionMsg);
            _servlet.forget();
            _servlet = null;
            throw e;
        } finally {
            Thread.currentThread().setContextClassLoader(savedLoader);
        }
    }

    void setClassName(String cname) {
        _classname = cname;
    }

    void update() throws Exception {
        update(null, null);
    }

    /**
     * Loads the servlet if it is not loaded yet, or if the file at the
     * servlet path has been modified.
     * @param req NSHTTPRequest; 
     * @param resp NSHTTPResponse;
     */
    public synchronized void update(NSHttpServletRequest req,
            NSHttpServletResponse resp) throws Exception {
        if (getServlet() == null) {
            load(req, resp);
        } else if ((_servletPath != null) && MonUtil.isModified(_servletPath)) {
            load(req, resp);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private data members
    ///////////////////////////////////////////////////////////////////////////

    private String _classname;

    private String _classpath;

    /**
     * Null until a load succeeds, and reset to null by every failed load.
     */
    private NSServletWrapper _servlet = null;

    private NSServletContext _context;

    private File _servletFile;

    /**
     * Absolute form of `_servletFile`, the key polled through MonUtil. It can change when the
     * aggressive check swaps the file.
     */
    private String _servletPath;

    private String _servletName;

    private String _baseDir;

    private boolean _isURL = false;

    /**
     * True only when the constructor received a class file.
     */
    private boolean _fileDecl = false;

    private static ResUtil _res = ResUtil.getDefaultResUtil();

    private int _type;

    private int _jspVersion;

    private Properties _props;

    private NSServletConfig _config;

    /**
     * Message from the most recent load failure. A later successful load does not clear it.
     */
    private String _lExceptionMsg;

    /**
     * Non-null only under the constructor's JSP and multi-process condition.
     */
    private SemUtil _sem = null;
}
