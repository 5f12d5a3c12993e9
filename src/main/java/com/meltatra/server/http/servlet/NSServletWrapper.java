/*
 * Wraps one servlet with a use count so that its destroy() does not run while a request holds it.
 * Callers pair acquire() before use with release() after. destroy() either tears the servlet down
 * at once or sets a flag that the release bringing the count to zero acts on. Teardown logs any
 * exception from the servlet instead of throwing it. Error pages come from the web application
 * when one is set, and otherwise from the fixed URI given at construction.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.Servlet;

public class NSServletWrapper {

    /************************************************************************
    * Variables Block							*
    ************************************************************************/
    protected Servlet _servlet;
    protected WebApplication  _app;
    protected NSServletConfig _sc;
    protected String _servletName;
    protected boolean _destroyed = false;
    protected boolean _marked_for_destroy = false;
    private   String  _errorUri;
    private   NSServletEntity se; 
    /**
     *	The resource lookup instance associated with this class.
     */
    protected static ResUtil _res = ResUtil.getDefaultResUtil();
    protected int _counter = 0;

    /************************************************************************
    * Constructor Block							*
    ************************************************************************/

    public NSServletWrapper(WebApplication app, Servlet servlet, String servletName) {
        _app = app;
        _servlet = servlet;
        _servletName = servletName;
    }

    public NSServletWrapper (Servlet servlet, String servletName, String errorUri) {
        this(null, servlet, servletName);

        _errorUri = errorUri;
	// A blank or whitespace-only URI is stored as null, so getErrorURI() returns null rather than
	// an empty string when no application is set.
	if(_errorUri != null) {
            _errorUri = _errorUri.trim();
            if(_errorUri.length()==0) {
                _errorUri = null;
            }
        }
    }
    
    /************************************************************************
    * Methods Block								*
    ************************************************************************/

    // acquire and release share the lock of destroy(), so no count is lost between threads.
    synchronized void acquire() {
        _counter++;
    }

    /**
     * The _destroyed check makes repeat calls do nothing; destroy() and release() reach this under
     * the wrapper's lock, while finalize() does not.
     */
    private void call_destroy() {
        if (!_destroyed) {

            ClassLoader savedCL = Thread.currentThread().getContextClassLoader();
            try {	
                if (_servlet != null) {
                    // The servlet's destroy() runs with the servlet's own class loader as context
                    // loader, and the finally block restores the caller's loader even when
                    // destroy() throws.
                    Thread.currentThread().setContextClassLoader(_servlet.getClass().getClassLoader());
                    _servlet.destroy();
                }
            } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                pw.close();

                String msg = _res.getProp(
                    "servlet.NSServletWrapper.msg_exceptionDestroyFunc",
                    _servlet.getClass().getName(), ex.toString(),
                    sw.toString());
                LogUtil.logFailure(msg);
            } finally {
                // Set even on failure, so a servlet whose destroy() threw is not destroyed a
                // second time.
                _destroyed = true;
                _servlet = null;
                Thread.currentThread().setContextClassLoader(savedCL);
            }
        }
    }

    // Destroys now, or defers until the last release() if still in use.
    protected void destroy() {
	synchronized (this) {   // prevent concurrent destroys
            if (!_destroyed) {
                if (_counter <= 0) {
                    call_destroy();
                } else {
                    _marked_for_destroy = true;
                }
            }
	}
    }

    protected void finalize( ) {
	call_destroy();
    }

    /**
     * Marks the wrapper destroyed and drops every reference without calling the servlet's
     * destroy(), so a later destroy(), release() or finalize() does nothing.
     */
    void forget() {
	_destroyed = true;
        _servlet = null;
        _sc = null;
        _servletName = null;
        _app = null;
    }

    protected String getErrorURI(String exceptionClassName) {
        if (_app == null)
            return _errorUri;
        return _app.getExceptionPage(exceptionClassName);
    }

    Servlet getServlet() {
        return _servlet;
    }

    NSServletConfig getServletConfig() {
        return _sc;
    }

    String getServletName() {
        return _servletName;
    }

    synchronized void release() {
        _counter--;
        // Example: with the count at 2, destroy() only sets the flag; the first release leaves 1,
        // and the second leaves 0 and runs the deferred teardown.
        if (_counter <= 0 && _marked_for_destroy) {
            call_destroy();
        }
    }

    void setServletConfig(NSServletConfig sc) {
        _sc = sc;
    }

}
