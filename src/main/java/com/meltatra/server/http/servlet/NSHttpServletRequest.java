/*
 * Gives the HttpServletRequest view of one native exchange. Header, method, user and cookie calls
 * go to the underlying session object, while the URI pieces come from a cache that enterDispatch
 * and leaveDispatch swap around each include or forward. Sessions are obtained through the current
 * context's manager and remembered per manager, so repeated calls return the same object, and
 * updateSessions hands each back to its manager at the end. The request stores itself as an
 * attribute so servlets can reach the host's request variables.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The HTTP request of one native exchange. The URI-specific values (request URI, context path,
 * servlet path, path info and query) come from the current RequestParameterCache; a forward
 * replaces it for the target, an include keeps the including one and sets the
 * javax.servlet.include.* attributes instead.
 */
public class NSHttpServletRequest extends NSServletRequest
        implements HttpServletRequest, IWSWebContainerSupport {

    /**
     * Used when the context is not an NSServletContext or names no cookie.
     */
    static final String DEFAULT_SESSION_COOKIE = "JSESSIONID";
    /**
     * Same order as the values array in enterDispatch: request URI, context path, servlet path,
     * path info, query.
     */
    private static final String[] INCLUDE_ATTRS = { "javax.servlet.include.request_uri",
            "javax.servlet.include.context_path", "javax.servlet.include.servlet_path",
            "javax.servlet.include.path_info", "javax.servlet.include.query_string" };

    /**
     * Stays 0 unless the runner sets it; enterDispatch treats 1 as an include and every other
     * value as a forward.
     */
    private int _requestType = 0;
    private NSServletWrapper _wrapper = null;
    private Exception _storedException = null;
    // manager -> the session of that manager that this request uses
    private Hashtable _sessions = new Hashtable();
    // every session this request obtained, as { manager, session }
    private Vector _usedSessions = new Vector();
    /**
     * Filled lazily by checkRequestedSessionId, together with the two fields below.
     */
    private String _requestedSessionId = null;
    private boolean _sessionIdFromCookie = false;
    // the cookie name that _requestedSessionId was looked up under
    private String _sessionIdCookie = null;

    NSHttpServletRequest(NSServletSession session, WServletContext ctx, String contextPath,
            String servletPath, String pathInfo) {
        super(session, ctx, null);
        // The first cache takes the URI and query of the native request together with the given
        // paths.
        _cache = newCache(contextPath, servletPath, pathInfo);
        // Registered under IWS_WEBCONTAINER_SUPPORT so a servlet can fetch this object as an
        // attribute and call getNsapiRequestVar, as DispatchServlet does.
        setAttribute(IWS_WEBCONTAINER_SUPPORT, this);
    }

    private RequestParameterCache newCache(String contextPath, String servletPath, String pathInfo) {
        // Path info is translated through the native side's real-path mapping; without path info
        // the translated path stays null.
        String translated = (pathInfo == null) ? null : _session.getRealPath(pathInfo);
        return new RequestParameterCache(_session.getRequestURI(), contextPath, pathInfo,
                translated, _session.getQueryString(), servletPath);
    }

    /**
     * Called by the runner when an include or forward re-enters it for this request: returns the
     * cache to give back to leaveDispatch. The dispatch URI's query is put before the queries
     * already aggregated.
     */
    RequestParameterCache enterDispatch(String contextPath, String servletPath, String pathInfo) {
        RequestParameterCache saved = _cache;
        RequestParameterCache next;
        // For an include, the new cache copies every URI piece of the current one, so the included
        // servlet still sees the including request's paths; the target's paths go only into the
        // include attributes.
        if (_requestType == 1) {
            next = new RequestParameterCache(saved.getRequestUri(), saved.getContextPath(),
                    saved.getPathInfo(), saved.getPathTranslated(), saved.getQueryString(),
                    saved.getServletPath());
            String[] values = { _session.getRequestURI(), contextPath, servletPath, pathInfo,
                    _session.getQueryString() };
            for (int i = 0; i < INCLUDE_ATTRS.length; i++)
                setAttribute(INCLUDE_ATTRS[i], values[i]);
        } else {
            // A forward gets a fresh cache built from the target's paths, so getServletPath and
            // the related getters report the target.
            next = newCache(contextPath, servletPath, pathInfo);
        }
        // The outer aggregate must be copied in before aggregateQuery adds this dispatch's query,
        // or the queries gathered so far would be lost.
        next.setAggregateQueryString(saved.getAggregateQueryString());
        next.aggregateQuery(_session.getQueryString());
        _cache = next;
        // The caller must pass this back to leaveDispatch after the dispatch, even when it throws;
        // otherwise later calls keep seeing the target's paths.
        return saved;
    }

    void leaveDispatch(RequestParameterCache saved) {
        _cache = saved;
    }

    /**
     * enterDispatch never removes the include attributes, so they stay set until this runs.
     */
    void resetRequestDispatcherAttrs() {
        for (int i = 0; i < INCLUDE_ATTRS.length; i++)
            removeAttribute(INCLUDE_ATTRS[i]);
    }

    // implements IWSWebContainerSupport
    public String getNsapiRequestVar(String name) {
        return _session.getRequestVariable(name);
    }

    public String getAuthType() {
        return _session.getAuthType();
    }

    public Cookie[] getCookies() {
        Cookie[] cookies = _session.getCookies();
        // An empty array becomes null, which the servlet API returns for a request without
        // cookies.
        return (cookies.length == 0) ? null : cookies;
    }

    /**
     * Returns -1 when the header is absent; a value the HTTP date format can't parse throws
     * IllegalArgumentException carrying the raw value.
     */
    public long getDateHeader(String name) {
        String value = getHeader(name);
        if (value == null)
            return -1L;
        try {
            return NSHttpServletResponse.httpDateFormat().parse(value).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(value);
        }
    }

    public String getHeader(String name) {
        return _session.getHeader(name);
    }

    /**
     * Built on getHeader, so the enumeration holds at most one value.
     */
    public Enumeration getHeaders(String name) {
        Vector v = new Vector();
        String value = getHeader(name);
        if (value != null)
            v.addElement(value);
        return v.elements();
    }

    public Enumeration getHeaderNames() {
        Vector v = new Vector();
        String[] names = _session.getAllHeaderNames();
        // A null name array gives an empty enumeration.
        for (int i = 0; names != null && i < names.length; i++)
            v.addElement(names[i]);
        return v.elements();
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        // Returns -1 when the header is absent; the value is trimmed, and a non-numeric value
        // throws NumberFormatException.
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    public String getMethod() {
        return _session.getMethodName();
    }

    public String getPathInfo() {
        return _cache.getPathInfo();
    }

    public String getPathTranslated() {
        return _cache.getPathTranslated();
    }

    public String getContextPath() {
        return _cache.getContextPath();
    }

    public String getQueryString() {
        return _cache.getQueryString();
    }

    public String getRemoteUser() {
        return _session.getRemoteUser();
    }

    public boolean isUserInRole(String role) {
        String user = getRemoteUser();
        // With no logged-in user or a null role the answer is false, without asking the native
        // side.
        if (user == null || role == null)
            return false;
        // A role reference from the servlet's config is resolved first: with WhoAmIServlet's
        // reference boss linked to staff, the check runs against staff, while an unlinked name is
        // checked as given.
        if (_wrapper != null && _wrapper.getServletConfig() instanceof WServletConfig) {
            String link = ((WServletConfig) _wrapper.getServletConfig()).lookupSecurityRoleRef(role);
            if (link != null)
                role = link;
        }
        return _session.isUserInRole(null, 0, user, role);
    }

    public Principal getUserPrincipal() {
        String user = getRemoteUser();
        // Creates a new principal on each call, wrapping only the remote user name.
        return (user == null) ? null : new NSPrincipal(user);
    }

    public String getRequestURI() {
        return _cache.getRequestUri();
    }

    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer(getScheme()).append("://").append(getServerName());
        int port = getServerPort();
        if (port != (isSecure() ? 443 : 80))
            url.append(':').append(port);
        return url.append(getRequestURI());
    }

    public String getServletPath() {
        return _cache.getServletPath();
    }

    /**
     * These package-level getters go through the public ones, so they also follow the current
     * dispatch cache.
     */
    String _getRequestURI() {
        return getRequestURI();
    }

    String _getQueryString() {
        return getQueryString();
    }

    String _getPathInfo() {
        return getPathInfo();
    }

    String _getPathTranslated() {
        return getPathTranslated();
    }

    String _getServletPath() {
        return getServletPath();
    }

    String getRequestPath() {
        // Unlike getRequestURI, this comes from the native exchange and does not change on
        // dispatch.
        return _session.getRequestPath();
    }

    // --- sessions ---

    private String sessionCookieName() {
        WServletContext ctx = getWServletContext();
        String name = (ctx instanceof NSServletContext)
                ? ((NSServletContext) ctx).getSessionCookieName() : null;
        // A context that gives no name, or that is not an NSServletContext, gets JSESSIONID.
        return (name == null) ? DEFAULT_SESSION_COOKIE : name;
    }

    private void checkRequestedSessionId() {
        String name = sessionCookieName();
        // The lookup runs again only when the cookie name differs from the one used last time.
        if (name.equals(_sessionIdCookie))
            return;
        _sessionIdCookie = name;
        Cookie c = _session.getCookie(name);
        // A cookie counts only when its value is non-empty; otherwise the id carried in the URL is
        // used, which may be null.
        _sessionIdFromCookie = c != null && c.getValue() != null && c.getValue().length() > 0;
        _requestedSessionId = _sessionIdFromCookie ? c.getValue() : _session.getHttpSessionIdFromURL();
    }

    public HttpSession getSession(boolean create) {
        WServletContext ctx = getWServletContext();
        IWSHttpSessionManager mgr = ctx.getHttpSessionManager();
        // Without a session manager there is no session support, so the result is null even when
        // create is true.
        if (mgr == null)
            return null;
        // A session this request already holds for the manager comes first, so repeated calls give
        // the same object.
        HttpSession hs = getUsedSession(mgr);
        if (hs != null)
            return hs;
        checkRequestedSessionId();
        // If the manager gives no session for the requested id, hs stays null and a new session
        // can still be created below.
        if (_requestedSessionId != null)
            hs = keepSession(mgr, mgr.getSession(_requestedSessionId, ctx));
        if (hs == null && create) {
            String id = mgr.generateSID();
            hs = keepSession(mgr, mgr.createSession(id, ctx));
            if (hs != null) {
                // The cookie uses the context's name, path, optional domain and secure flag, and
                // it is added only when the context tracks sessions through cookies; otherwise the
                // id has to travel in URLs.
                Cookie c = new Cookie(sessionCookieName(), id);
                c.setPath(ctx.getSessionCookiePath());
                if (ctx.getSessionCookieDomain() != null)
                    c.setDomain(ctx.getSessionCookieDomain());
                c.setSecure(ctx.getSessionCookieIsSecure());
                NSHttpServletResponse res = _session.getHttpServletResponse();
                if (res != null && ctx.isSessionTrackingViaCookie())
                    res._addCookie(c);
            }
        }
        return hs;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * The session whose id the named cookie carries, in the given manager; never creates one.
     */
    HttpSession getSessionViaCookie(String cookieName, IWSHttpSessionManager mgr) {
        // Prefers a session already held; unlike getSession it ignores any id in the URL and never
        // creates a session.
        HttpSession hs = (mgr == null) ? null : getUsedSession(mgr);
        if (hs != null)
            return hs;
        Cookie c = _session.getCookie(cookieName);
        if (c == null || c.getValue() == null || mgr == null)
            return null;
        return keepSession(mgr, mgr.getSession(c.getValue(), getWServletContext()));
    }

    /**
     * Records a session that mgr issued for this request, so that later calls return it and
     * updateSessions() hands it back to mgr.
     */
    HttpSession keepSession(IWSHttpSessionManager mgr, HttpSession hs) {
        // Hashtable.put returns the previous value, and a pair is appended only when that differs
        // from hs. Keeping S1 twice appends once, while keeping S2 after S1 appends a second pair,
        // so each distinct session is updated once.
        if (hs != null && _sessions.put(mgr, hs) != hs)
            _usedSessions.addElement(new Object[] { mgr, hs });
        return hs;
    }

    /**
     * The valid session of mgr that this request uses, or null.
     */
    private HttpSession getUsedSession(IWSHttpSessionManager mgr) {
        HttpSession hs = (HttpSession) _sessions.get(mgr);
        // isNew serves as a probe: an invalidated session throws IllegalStateException, which
        // drops it from the table so the next lookup starts afresh; its pair stays in
        // _usedSessions.
        try {
            if (hs != null)
                hs.isNew();
            return hs;
        } catch (IllegalStateException e) {
            _sessions.remove(mgr);
            return null;
        }
    }

    /**
     * The session of the current context that this request uses, or null.
     */
    HttpSession getUsedSession() {
        IWSHttpSessionManager mgr = getWServletContext().getHttpSessionManager();
        return (mgr == null) ? null : getUsedSession(mgr);
    }

    /**
     * At the end of the request: each session it obtained goes to the update() of the manager
     * that issued it, once.
     */
    void updateSessions() {
        for (int i = 0; i < _usedSessions.size(); i++) {
            Object[] used = (Object[]) _usedSessions.elementAt(i);
            try {
                ((IWSHttpSessionManager) used[0]).update((HttpSession) used[1]);
            } catch (Exception e) {
                LogUtil.logWarning(LogUtil.getStackTrace(e));
            }
        }
        // Both tables are cleared so a later call updates nothing twice and getSession starts
        // anew.
        _usedSessions.removeAllElements();
        _sessions.clear();
    }

    public String getRequestedSessionId() {
        checkRequestedSessionId();
        return _requestedSessionId;
    }

    public boolean isRequestedSessionIdValid() {
        HttpSession s = getSession(false);
        // True only when a session exists now and its id equals the requested one; a session
        // created during this request for a different id doesn't count.
        return s != null && s.getId().equals(getRequestedSessionId());
    }

    public boolean isRequestedSessionIdFromCookie() {
        checkRequestedSessionId();
        // When no id was requested both checks return false; otherwise exactly one of them is
        // true.
        return _requestedSessionId != null && _sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        checkRequestedSessionId();
        return _requestedSessionId != null && !_sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    // --- dispatch state ---

    String getAggregatedQueryString() {
        // The aggregate is read from, and written to, the current cache, so its value depends on
        // which dispatch level is active.
        return _cache.getAggregateQueryString();
    }

    void setAggregatedQueryString(String query) {
        _cache.setAggregateQueryString(query);
    }

    int getRequestType() {
        return _requestType;
    }

    void setRequestType(int type) {
        _requestType = type;
    }

    NSServletWrapper getServletWrapper() {
        return _wrapper;
    }

    void setServletWrapper(NSServletWrapper wrapper) {
        _wrapper = wrapper;
    }

    Exception getStoredException() {
        return _storedException;
    }

    void setStoredException(Exception e) {
        _storedException = e;
    }
}
