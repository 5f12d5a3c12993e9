/*
 * Builds the HTTP side of a servlet response on top of the buffered generic response, sending
 * cookies, headers, status, error pages and redirects to the shared native session object. The
 * constructor binds both the request and this response into that session, along with the context's
 * cookie version and cookie-encoding setting, so it runs before any cookie or header call. While
 * the include flag is set, cookie, header and status changes are dropped. sendError and
 * sendRedirect both discard buffered output, set the status, push the result to the native stream
 * without flushing it, and then close the stream so that later writes are ignored.
 */
package com.meltatra.server.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The HTTP response of one native exchange. The session id goes into URLs through encodeURL and
 * encodeRedirectURL when the client did not send it in a cookie.
 */
public class NSHttpServletResponse extends NSServletResponse implements HttpServletResponse {

    /**
     * The request whose context supplies settings and whose session state decides URL rewriting
     * and redirect resolution.
     */
    private NSHttpServletRequest _req;
    /**
     * Maps each lowercase header name to the name as last given, and is read only by
     * containsHeader. Content-Type given through setHeader is routed to setContentType and never
     * recorded here.
     */
    private Hashtable _headerNames = new Hashtable();

    NSHttpServletResponse(NSServletSession session, NSHttpServletRequest req) {
        // The output buffer takes the context's configured size; the parent constructor uses 8192
        // bytes when that size is not positive.
        super(session, req.getWServletContext().getResponseBufferSize());
        _req = req;
        WServletContext ctx = req.getWServletContext();
        // The session learns the request and this response; the cookie version and encode flag are
        // handed over for the cookies it will write.
        session.setHttpServletRequest(req);
        session.setHttpServletResponse(this, ctx.getResponseCookieVersion(), ctx.shouldEncodeCookies());
    }

    boolean useResponseCTforHeaders() {
        return _req.getWServletContext().useResponseCTforHeaders();
    }

    public void addCookie(Cookie cookie) {
        // Included content can't add cookies; _addCookie skips this check for callers inside the
        // package.
        if (!getIncludeFlag())
            _addCookie(cookie);
    }

    void _addCookie(Cookie cookie) {
        _session.addCookie(cookie);
    }

    public boolean containsHeader(String name) {
        return name != null && _headerNames.get(name.toLowerCase()) != null;
    }

    public String encodeURL(String url) {
        if (url == null)
            return null;
        HttpSession s = _req.getUsedSession();
        // The URL is left as is when there is no session, when the id already came in a cookie,
        // when URL tracking is off for the context, or when the URL already carries an id.
        if (s == null || _req.isRequestedSessionIdFromCookie()
                || !_req.getWServletContext().isSessionTrackingViaURL()
                || url.indexOf(";jsessionid=") >= 0)
            return url;
        String id = null;
        try {
            // isNew is called only for its IllegalStateException on an invalidated session, in
            // which case the URL is returned unchanged.
            s.isNew();
            id = s.getId();
        } catch (IllegalStateException e) {
            return url;
        }
        // The id goes before the query, else before the fragment, else at the end. With id S1:
        // "a/b?x=1" gives "a/b;jsessionid=S1?x=1", "p#top" gives "p;jsessionid=S1#top", and "p"
        // gives "p;jsessionid=S1".
        int q = url.indexOf('?');
        if (q < 0)
            q = url.indexOf('#');
        return (q < 0) ? url + ";jsessionid=" + id
                : url.substring(0, q) + ";jsessionid=" + id + url.substring(q);
    }

    public String encodeRedirectURL(String url) {
        return encodeURL(url);
    }

    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    public void sendError(int sc, String msg) throws IOException {
        // Once the response is committed, its status can no longer change, so this throws
        // IllegalStateException.
        if (isCommitted())
            throw new IllegalStateException();
        _sendError(sc, msg);
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    /**
     * Replaces the buffered output with a short error page and ends the response.
     */
    void _sendError(int sc, String msg) throws IOException {
        // Clearing first makes the error page replace whatever the servlet had buffered.
        clearOutputStream();
        _session.setResponseStatus(sc, msg);
        _session.setResponseError(true);
        _session.setHeader("Content-Type", "text/html");
        PrintWriter out = getWriter();
        // The message is inserted into the page as given.
        out.print("<html><head><title>" + sc + "</title></head><body><h1>Error " + sc + "</h1>"
                + (msg == null ? "" : "<p>" + msg + "</p>") + "</body></html>");
        flushOutputStream(false);
        markOutputStreamClosed();
    }

    public void sendRedirect(String location) throws IOException {
        if (isCommitted())
            throw new IllegalStateException();
        if (location.indexOf("://") < 0) {
            if (!location.startsWith("/")) {
                String uri = _req.getRequestURI();
                location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
            }
            StringBuffer url = _req.getRequestURL();
            location = url.substring(0, url.length() - _req.getRequestURI().length()) + location;
        }
        clearOutputStream();
        _session.setResponseStatus(SC_MOVED_TEMPORARILY, null);
        _session.setHeader("Location", location);
        flushOutputStream(false);
        markOutputStreamClosed();
    }

    /**
     * The RFC 1123 date format of HTTP headers, in GMT.
     */
    static SimpleDateFormat httpDateFormat() {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the day and month names in English, and the GMT zone makes zzz print
        // "GMT".
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String formatDate(long date) {
        return httpDateFormat().format(new Date(date));
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, formatDate(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, formatDate(date));
    }

    public void setHeader(String name, String value) {
        if (getIncludeFlag() || name == null)
            return;
        // Content-Type is routed to setContentType so that its charset becomes the response
        // encoding.
        if (name.equalsIgnoreCase("Content-Type")) {
            setContentType(value);
            return;
        }
        _headerNames.put(name.toLowerCase(), name);
        _session.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
        if (getIncludeFlag() || name == null)
            return;
        _headerNames.put(name.toLowerCase(), name);
        _session.addHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, Integer.toString(value));
    }

    public void setStatus(int sc) {
        setStatus(sc, null);
    }

    public void setStatus(int sc, String sm) {
        // A status set from included content is ignored.
        if (!getIncludeFlag())
            _session.setResponseStatus(sc, sm);
    }
}
