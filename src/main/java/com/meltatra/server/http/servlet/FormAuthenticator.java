/*
 * Implements form login for one web application. Each request is checked against a principal
 * stored in a login session. Unauthenticated requests to protected URIs are redirected to the
 * login page, and posts to j_security_check check the credentials through the virtual server and
 * then redirect back. The login session comes by cookie from the virtual server's form-login
 * session manager when one exists, and from the ordinary servlet session otherwise. Authenticate
 * returns -2 when no response was sent, 0 after a redirect and -1 after a 403 or a failure.
 * setFormLoginPage and setFormErrorPage must be called before Authenticate, since both paths are
 * compared and redirected to.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.session.IWSHttpSessionManager;
import com.meltatra.server.http.util.LogUtil;
import com.meltatra.server.http.util.ResUtil;
import com.meltatra.server.http.util.XmlConfig;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormAuthenticator {
    
     // Some constants for use with form login mechanism
    public static final String FORMLOGIN_SERVLET_NAME = "/j_security_check";
    public static final String FORMLOGIN_USERNAME_FIELD = "j_username";
    public static final String FORMLOGIN_PASSWORD_FIELD = "j_password";
    // Current principal's attribute in login session object
    public static final String FORMLOGIN_PRINCIPAL_KEY = "com.meltatra.server.http.servlet.LOGIN";

    // To save the originally requested URL before redirecting to login page
    public static final String FORMLOGIN_SAVEDREQUEST_KEY = "com.meltatra.server.http.servlet.SAVED_REQ";

    // default cookie name for form login sessions
    public static final String FORMLOGIN_COOKIE_NAME = "iwsformloginid";

    // default session timeOut in seconds for form login mechanism
    public static final int    FORMLOGIN_SESSION_TIMEOUT = 600;

    // Instance fields
    String _formLoginPage;
    /**
     * Both page paths always begin with "/" once set through the setters, and are appended to
     * _contextPath to form absolute URIs.
     */
    String _formErrorPage;

    private VirtualServer _vs;
    private WebApplication _webapp;
    private String _contextPath;

    /**
     * May be null; getSession then falls back to the request's own session and _cookieName goes
     * unused.
     */
    private IWSHttpSessionManager _smFormLogin;
    private String _cookieName;
    private int _sessionTimeout;
        
    // Resource bundle
    private static ResUtil _res = ResUtil.getDefaultResUtil();

    /**
     * A timeOut element in the virtual server config wins over the web application's session
     * timeout, e.g. a vs timeOut of 300 gives 300 even if the webapp uses 1800; if the element
     * exists but can't be read as an int, 600 is used.
     */
    FormAuthenticator(WebApplication webapp) {
        _webapp = webapp;
        _vs = webapp.getVS();
        _contextPath = webapp.getContextPath();

        _smFormLogin = _vs.getFormLoginSessionManager();

        // VS level form session configuration overrides webapp level
        XmlConfig config = _vs.getConfig();
        _cookieName =
            config.getString("/vs/form-login-session/cookie-name",
                             FORMLOGIN_COOKIE_NAME);
        if (config.findConfig("/vs/form-login-session/timeOut") != null)
            _sessionTimeout =
                config.getInt("/vs/form-login-session/timeOut",
                              FORMLOGIN_SESSION_TIMEOUT);
        else
            _sessionTimeout = _webapp.getSessionTimeout();
    }

    int Authenticate(NSHttpServletRequest req,
                     NSHttpServletResponse res,
                     NSServletSession nssn)
    {
        // No need to authorization attempts for requests to servlet that
        // will process the login form, nor to resources used to build login
        // form page or error form page
        String uri = req._getRequestURI();
        
        // Uses endsWith, so a post to any path ending in /j_security_check reaches the credential
        // check, whatever the context path.
        if (uri.endsWith(FORMLOGIN_SERVLET_NAME) == true)
            return jSecurityCheck(req, res);
        
        // The login and error pages must be reachable without a principal, or the redirect to the
        // login page would loop.
        if (uri.equals(_contextPath + _formLoginPage) == true ||
            uri.equals(_contextPath + _formErrorPage) == true)
            return -2;

        // For other requests check if authentication required. If yes and
        // no user principal exists in the session, we redirect to login page
        NSPrincipal pr = getUserPrincipal(req, res);
        // "anyone" is the name authorized when there is no principal and the URI needs no login.
        String userName = "anyone";
        if (pr == null) {
            if (LogUtil.enableTrace) LogUtil.TRACE(5, "Principal not found");            
            if (nssn.isAuthRequired(uri, req.getMethod())) {
                if (LogUtil.enableTrace)
                    LogUtil.TRACE(5, "Authorization required for " + uri + ", redirecting to login page");
                return saveRequestAndLogin(req, res);
            }
            if (LogUtil.enableTrace)
                LogUtil.TRACE(5, "Authorization not required for " + uri);                
        }
        else {
            userName = pr.getName();
            // Records the session principal's name on nssn before authorizing.
            nssn.setRemoteUser(userName);
        }
        
        // Authorization runs for logged-in users too, so a user without rights to the URI gets 403
        // rather than the login page.
        if (nssn.Authorize(userName, uri, req.getMethod()) == false) {
            if (LogUtil.enableTrace)
                LogUtil.TRACE(5, "User authorization failed for " + uri);
            try {
                // A failure to send the error is ignored; -1 is returned either way.
                res._sendError(HttpServletResponse.SC_FORBIDDEN, null);
            } catch (IOException iox) {}
            return -1;
        }
        else
            if (LogUtil.enableTrace)            
            LogUtil.TRACE(5, "User authorization succeeded for " + uri);
        return -2;
    }

    // Create a new session, and set cookie in response header
    private HttpSession createCookieSession(NSHttpServletRequest req,
                                            NSHttpServletResponse res)
    {
        // The new ID is both the session key and the cookie value, so the cookie can find this
        // session on later requests.
        String id = _smFormLogin.generateSID();
        HttpSession session = req.keepSession(_smFormLogin, _smFormLogin.createSession(id, _webapp));
        if (session != null) {
            // The timeout is in seconds, from the constructor.
            session.setMaxInactiveInterval(_sessionTimeout);
            Cookie cookie = new Cookie(_cookieName, id);
            // Path "/" makes the browser send the cookie for every URI on the host, not just this
            // context.
            cookie.setPath("/");
            res._addCookie(cookie);
        }
        else
            LogUtil.logFailure(_res.getProp("servlet.FormAuthenticator.msg_couldnotCreateLoginSession"));
        return session;
    }

    /**
     * With a form-login manager, the session is found by cookie name and, when create is true,
     * made by createCookieSession; without one, the request's standard session is used. Returns
     * null if no session exists and create is false.
     */
    private HttpSession getSession(NSHttpServletRequest req,
                                   NSHttpServletResponse res,
                                   boolean create) {
        HttpSession session = null;
        if (_smFormLogin != null) {
            session = req.getSessionViaCookie(_cookieName, _smFormLogin);
            if ((session == null) && create)
                session = createCookieSession(req, res);
        }
        else
            session = req.getSession(create);
        return session;
    }
    
    // Check with session if user principal exists
    private NSPrincipal getUserPrincipal(NSHttpServletRequest req,
                                         NSHttpServletResponse res)
    {
        // Never creates a session, so checking for a principal sets no cookie.
        HttpSession session = getSession(req, res, false);
        if (session != null) 
            return (NSPrincipal)session.getAttribute(FORMLOGIN_PRINCIPAL_KEY);
        return null;
    }

    // This method handles form action to authenticate a user. Authentication is
    // performed using vs's method Authenticate(). If successful, principal
    // object is saved in session, and we then redirect to the originally
    // requested URI. If authentication fails, we redirect to the error page.
    private int jSecurityCheck(NSHttpServletRequest req,
                               NSHttpServletResponse res)
    {
        if (LogUtil.enableTrace)
            LogUtil.TRACE(5, "In j_security_check servlet");
        
        // A user who is already logged in and posts the form again is sent to the context root
        // without authenticating again.
        NSPrincipal pr = getUserPrincipal(req, res); // no principal expected
        if (pr != null) {
            if (LogUtil.enableTrace)
                LogUtil.TRACE(5, "User principal already exists in session");
            return redirectToURI(_contextPath, req, res);
        }
            
        String user = req.getParameter(FORMLOGIN_USERNAME_FIELD);
        String passwd = req.getParameter(FORMLOGIN_PASSWORD_FIELD);
        // A missing or empty user name goes to the error page without calling the authenticator; a
        // null password is passed on unchanged.
        if (user == null || user.length() == 0) {
            LogUtil.logWarning(_res.getProp("servlet.FormAuthenticator.msg_userFieldEmpty"));
            return sendErrorPage(req, res);
        }

        // Checks the credentials against the web application's auth DB through the virtual server.
        boolean rc = _vs.Authenticate(user, passwd, _webapp.getAuthDB());
        
        if (rc && LogUtil.enableTrace)
            LogUtil.TRACE(5, user + " successfully authenticated");
        
        if (rc == false) {
            LogUtil.logInfo(user + _res.getProp("servlet.FormAuthenticator.msg_authenticationFailed"));
            return sendErrorPage(req, res);
        }

        // Stores the principal, creating the login session if none exists yet.
        if (setUserPrincipal(user, req, res) == false) {
            if (LogUtil.enableTrace)
                LogUtil.TRACE(5, "Unable to set principal in the session");
            return -1;
        }

        // Get the URI originally requested
        String uri = _contextPath;
        HttpSession session = getSession(req, res, false);
        if (session != null) {
            String tmp = (String)session.getAttribute(FORMLOGIN_SAVEDREQUEST_KEY);
            if (tmp != null) {
                // Removing the saved URI makes it one-shot, so a later login in the same session
                // falls back to the context root.
                session.removeAttribute(FORMLOGIN_SAVEDREQUEST_KEY);
                uri = tmp;
            }
        }
        return redirectToURI(uri, req, res);
    }

    /**
     * Encodes the URI, which may add a session ID, then redirects; returns 0 on success and -1
     * after logging if the redirect throws.
     */
    private int redirectToURI(String uri,
                               NSHttpServletRequest req,
                               NSHttpServletResponse res)
    {
        try {
            res.sendRedirect(res.encodeRedirectURL(uri));
            return 0;
        } catch (IOException iox) {
            LogUtil.logWarning(_res.getProp("servlet.FormAuthenticator.msg_redirectUriFailed", uri));
        }
        return -1;
    }
        
    // When unauthenticated access to a resource needs to be intercepted, we
    // save the URI in the login session so later we can redirect to that
    // resource. Save GET requests only.
    private int saveRequestAndLogin(NSHttpServletRequest req,
                                    NSHttpServletResponse res) {
        // Only GET is saved, since a redirect can't replay a request body; other methods still
        // reach the login page, and afterwards jSecurityCheck uses the context root unless an
        // earlier URI is still saved.
        if (req.getMethod().equalsIgnoreCase("GET")) {
            String uri = req._getRequestURI();
            String query = req._getQueryString();
            // Example: /app/report with query id=7 is saved as /app/report?id=7.
            if (query != null)
                uri = uri + "?" + query;
            // Created here so that the saved URI outlasts the redirect to the login page.
            HttpSession session = getSession(req, res, true);
            if (session != null) 
                session.setAttribute(FORMLOGIN_SAVEDREQUEST_KEY, uri);
            else
                LogUtil.logInfo(_res.getProp("servlet.FormAuthenticator.msg_couldnotSaveRequest"));
        }
        return redirectToURI(_contextPath + _formLoginPage, req, res);
    }

    private int sendErrorPage(NSHttpServletRequest req,
                              NSHttpServletResponse res)
    {
        return redirectToURI(_contextPath + _formErrorPage, req, res);
    }
    
    // Save login and error page file names
    void setFormErrorPage(String p) {
        // Adds a leading slash, e.g. "error.jsp" becomes "/error.jsp", so with context "/app" the
        // redirect goes to "/app/error.jsp".
        if (p.startsWith("/"))
            _formErrorPage = p;
        else
            _formErrorPage = "/" + p;
        if (LogUtil.enableTrace)
            LogUtil.TRACE(7, "Form error page : " + _formErrorPage);
    }

    void setFormLoginPage(String p) {
        // Same rule as the error page, e.g. "/login.jsp" is kept as is.
        if (p.startsWith("/"))
            _formLoginPage = p;
        else
            _formLoginPage = "/" + p;
        if (LogUtil.enableTrace)
            LogUtil.TRACE(7, "Form login page : " + _formLoginPage);
    }            
    
    private boolean setUserPrincipal(String name,
                                     NSHttpServletRequest req,
                                     NSHttpServletResponse res)
    {
        HttpSession session = getSession(req, res, true);
        if (session == null) {
            LogUtil.logInfo(_res.getProp("servlet.FormAuthenticator.msg_couldnotSetUserPrinicipal"));
            return false;
        }
        // getUserPrincipal reads this NSPrincipal on later requests, so its presence is what marks
        // the user as logged in.
        session.setAttribute(FORMLOGIN_PRINCIPAL_KEY, new NSPrincipal(name));
        return true;
    }
    
}
