/*
 * Defines the abstract servlet context that this server's dispatchers and applications build on.
 * It declares the javax.servlet.ServletContext methods abstract and adds protected hooks for
 * server settings such as cookie encoding, response buffering and flush timeout, the session
 * manager and parameter encoding. Subclasses must supply every abstract method. The concrete hooks
 * return defaults that a subclass may override.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

    /** This class defines a servlet context.
     */

public abstract class WServletContext implements javax.servlet.ServletContext {

    // Configuration properties
    public static final int ROLEMAP_USER  = 1;
    /**
     * These are the role-mapping modes. getRoleMapping returns ROLEMAP_GROUP unless a subclass
     * overrides it.
     */
    public static final int ROLEMAP_GROUP = 2;
    public static final int ROLEMAP_ROLE  = 3;

    public static final String SERVLET_CLASSLOADER =
        "com.meltatra.server.http.servlet.classloader";

    protected abstract boolean shouldEncodeCookies();

    /**
     * Form login is off by default.
     */
    protected boolean useFormLogin() {
        return false;
    }

    protected abstract NSServletConfig getServletConfig(String servletName);

    protected abstract void destroyServlet(String servletName);

    public abstract RequestDispatcher getNamedDispatcher(String name);

    public abstract void log(String msg);

    public abstract void log(Exception exception, String msg);

    public abstract void log(String msg, Throwable ex);

    public abstract String getServerInfo();

    public abstract String getInitParameter(String name);

    public abstract Enumeration getInitParameterNames();

    public abstract Enumeration getServletNames();

    public abstract String getMimeType(String fileName);

    public abstract int getMajorVersion();

    public abstract int getMinorVersion();

    /**
     * The named dispatcher prefixes this path to a jsp-file entry's path and then collapses
     * repeated slashes to build the internal redirect URI.
     */
    protected abstract String getContextPath();

    public abstract RequestDispatcher getRequestDispatcher(String name);

    protected int getRoleMapping() {
		return ROLEMAP_GROUP;
    }

    protected abstract String getFormEncodingHint();

    /**
     * Response content types are not used for headers unless a subclass turns this on.
     */
    protected boolean useResponseCTforHeaders() {
        return false;
    }

	/**
	 * By default, session tracking is allowed through both cookies and URL rewriting; a subclass
	 * can override either method to disable that route.
	 */
	protected boolean isSessionTrackingViaCookie() {
		return true;
	} 

	protected boolean isSessionTrackingViaURL() {
		return true;
	} 

    /**
     * By default, the session cookie has no domain, is not marked secure, and is scoped to the
     * path "/".
     */
    protected String getSessionCookieDomain() {
        return null;
    }

    protected boolean getSessionCookieIsSecure() {
        return false;
    }

    protected String getSessionCookiePath() {
        return "/";
    }

    /**
     * These error and exception counters are empty hooks and record nothing unless a subclass
     * overrides them.
     */
    protected void incrementErrorCount() {
    }

    protected void incrementExceptionCount() {
    }

    protected abstract int getResponseCookieVersion();

    protected abstract int getResponseBufferSize();

    protected abstract int getResponseFlushTimeout();

    protected abstract String getAuthDB();

    protected abstract IWSHttpSessionManager getHttpSessionManager();

    protected abstract String getParameterEncoding();

    protected abstract String getRealPath();

    protected abstract String getServerName();

    public abstract String getRealPath(String url);

    public abstract ServletContext getContext(String uri);

    public abstract InputStream getResourceAsStream(String path);

    public abstract URL getResource(String path) throws MalformedURLException;

    public abstract void removeAttribute(String name);

    public abstract void setAttribute(String name, Object object);

    public abstract Object getAttribute(String name);

    public abstract Enumeration getAttributeNames();

    public abstract Enumeration getServlets();

    public abstract Servlet getServlet(String name) throws ServletException;

}
