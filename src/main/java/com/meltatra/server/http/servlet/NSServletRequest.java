/*
 * Presents one native exchange as a servlet request: the body, headers and connection details are
 * read from NSServletSession, while attributes live in a local table. Parameters merge the
 * dispatch cache's values ahead of the native ones, and the native values are decoded with an
 * encoding fixed at the first parameter read. The context can be replaced, so relative dispatch
 * paths and real paths follow the current one. A nesting counter, together with
 * checkRecursionDepth, lets dispatch code bound how deeply includes and forwards nest.
 */
package com.meltatra.server.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * The generic part of a request over one native exchange (NSServletSession). Parameters added by
 * a dispatch URI (the RequestParameterCache's aggregate query) come before the native ones.
 */
public class NSServletRequest implements ServletRequest {

    /**
     * Deepest include/forward nesting that checkRecursionDepth still accepts.
     */
    static final int MAX_NESTED_DISPATCHES = 20;

    /**
     * Source of the body, headers, native parameters and connection details.
     */
    NSServletSession _session;
    /**
     * Holds parameters from the dispatch URI's query, plus the servlet path and path info used to
     * resolve relative dispatch paths.
     */
    RequestParameterCache _cache;
    private WServletContext _wctx;
    private Hashtable _attrs = new Hashtable();
    /**
     * Current include/forward depth, starting at 0.
     */
    private int _nestCounter = 0;
    /**
     * Encoding given by setCharacterEncoding; it overrides the session's request encoding.
     */
    private String _charEnc = null;
    /**
     * Set once by parameterEncoding and never recomputed.
     */
    private String _paramEnc = null;
    private boolean _paramsRead = false;
    /**
     * Created on first use and reused afterwards; the reader wraps this same stream.
     */
    private ServletInputStream _in = null;
    private BufferedReader _reader = null;

    NSServletRequest(NSServletSession session, WServletContext ctx, RequestParameterCache cache) {
        _session = session;
        _wctx = ctx;
        _cache = cache;
    }

    public Object getAttribute(String name) {
        return (name == null) ? null : _attrs.get(name);
    }

    public Enumeration getAttributeNames() {
        return _attrs.keys();
    }

    public void setAttribute(String name, Object o) {
        if (name == null)
            return;
        // A null value removes the attribute, since a Hashtable can't store null.
        if (o == null)
            _attrs.remove(name);
        else
            _attrs.put(name, o);
    }

    public void removeAttribute(String name) {
        if (name != null)
            _attrs.remove(name);
    }

    public String getCharacterEncoding() {
        return (_charEnc != null) ? _charEnc : _session.getRequestCharacterEncoding();
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        "".getBytes(env);
        _charEnc = env;
    }

    public int getContentLength() {
        return _session.getContentLength();
    }

    public String getContentType() {
        return _session.getContentType();
    }

    public ServletInputStream getInputStream() throws IOException {
        if (_in == null) {
            // Reads go straight to the session without buffering here; a zero-length read returns
            // 0 without calling the session.
            _in = new ServletInputStream() {
                public int read() throws IOException {
                    return _session.readByte();
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    return (len == 0) ? 0 : _session.read(b, off, len);
                }
            };
        }
        return _in;
    }

    public BufferedReader getReader() throws IOException {
        if (_reader == null) {
            String enc = getCharacterEncoding();
            // Falls back to ISO-8859-1 when neither the request nor the session gives an encoding.
            // The reader is fixed at its first creation, so later setCharacterEncoding calls don't
            // affect it.
            _reader = new BufferedReader(new InputStreamReader(getInputStream(),
                    enc == null ? "ISO-8859-1" : enc));
        }
        return _reader;
    }

    /**
     * The encoding of the host's parameters, fixed at the first parameter read: the one
     * setCharacterEncoding gave before it, else the context's parameter encoding; null leaves
     * the decoding to the host.
     */
    private String parameterEncoding() {
        // Once any parameter has been read, a later setCharacterEncoding no longer changes how
        // parameters decode.
        if (!_paramsRead) {
            _paramsRead = true;
            _paramEnc = (_charEnc != null) ? _charEnc : _wctx.getParameterEncoding();
        }
        return _paramEnc;
    }

    private String[] nativeValues(String name) {
        String enc = parameterEncoding();
        // With no encoding, or no raw bytes from the session, the session's own decoded strings
        // are used.
        byte[][] raw = (enc == null) ? null : _session.getParameterByteValues(name);
        if (raw == null)
            return _session.getParameterValues(name);
        String[] values = new String[raw.length];
        try {
            for (int i = 0; i < raw.length; i++)
                values[i] = new String(raw[i], enc);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name also falls back to the session's strings.
            return _session.getParameterValues(name);
        }
        return values;
    }

    public String getParameter(String name) {
        // A value from the dispatch query hides the native value of the same name.
        String v = _cache.getParameter(name);
        if (v != null)
            return v;
        String enc = parameterEncoding();
        byte[] raw = (enc == null) ? null : _session.getParameterBytes(name);
        try {
            if (raw != null)
                return new String(raw, enc);
        } catch (UnsupportedEncodingException e) {
        }
        return _session.getParameter(name);
    }

    public Enumeration getParameterNames() {
        // Names from the dispatch cache come first; native names are added only if not already
        // present, so each name appears once.
        Vector names = new Vector();
        Enumeration e = _cache.getParameterNames();
        while (e != null && e.hasMoreElements())
            names.addElement(e.nextElement());
        String[] nat = _session.getAllParameterNames();
        for (int i = 0; nat != null && i < nat.length; i++) {
            if (!names.contains(nat[i]))
                names.addElement(nat[i]);
        }
        return names.elements();
    }

    public String[] getParameterValues(String name) {
        // Added values come first. For example, cache a=["1"] and native a=["2","3"] give
        // ["1","2","3"].
        String[] added = _cache.getParameterValues(name);
        String[] nat = nativeValues(name);
        if (added == null)
            return nat;
        if (nat == null)
            return added;
        String[] all = new String[added.length + nat.length];
        System.arraycopy(added, 0, all, 0, added.length);
        System.arraycopy(nat, 0, all, added.length, nat.length);
        return all;
    }

    public Map getParameterMap() {
        Hashtable map = new Hashtable();
        for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    public String getProtocol() {
        return _session.getProtocol();
    }

    public String getScheme() {
        return _session.isSecure() ? "https" : "http";
    }

    public String getServerName() {
        return _session.getServerName();
    }

    public int getServerPort() {
        return _session.getServerPort();
    }

    public String getRemoteAddr() {
        return _session.getRemoteAddr();
    }

    public String getRemoteHost() {
        return _session.getRemoteHost();
    }

    public Locale getLocale() {
        // Never fails for lack of elements, because getLocales adds the default locale when
        // nothing usable is sent.
        return (Locale) getLocales().nextElement();
    }

    public Enumeration getLocales() {
        Vector locales = new Vector();
        String accept = _session.getHeader("Accept-Language");
        if (accept != null) {
            // Quality values are dropped and the header order is kept. For example, "en-US;q=0.8,
            // fr" yields Locale("en","US") and then Locale("fr"), while "*" and empty tags are
            // skipped.
            StringTokenizer st = new StringTokenizer(accept, ",");
            while (st.hasMoreTokens()) {
                String tag = st.nextToken();
                int semi = tag.indexOf(';');
                tag = ((semi < 0) ? tag : tag.substring(0, semi)).trim();
                if (tag.length() == 0 || tag.equals("*"))
                    continue;
                int dash = tag.indexOf('-');
                locales.addElement(dash < 0 ? new Locale(tag)
                        : new Locale(tag.substring(0, dash), tag.substring(dash + 1)));
            }
        }
        if (locales.isEmpty())
            locales.addElement(Locale.getDefault());
        return locales.elements();
    }

    public boolean isSecure() {
        return _session.isSecure();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        if (path == null)
            return null;
        if (!path.startsWith("/")) {
            // Relative to the current request's path inside its context.
            String base = _cache.getServletPath();
            String info = _cache.getPathInfo();
            base = ((base == null) ? "" : base) + ((info == null) ? "" : info);
            // For example, servlet path "/app/x" with no path info and path "y.jsp" gives
            // "/app/y.jsp". A base with no '/' gives "/y.jsp", since max(-1, 0) is 0.
            path = base.substring(0, Math.max(base.lastIndexOf('/'), 0)) + "/" + path;
        }
        return _wctx.getRequestDispatcher(path);
    }

    public String getRealPath(String path) {
        return _wctx.getRealPath(path);
    }

    NSServletSession getNSServletSession() {
        return _session;
    }

    /**
     * True while one more include or forward may still be nested.
     */
    boolean checkRecursionDepth() {
        // With the limit of 20, dispatches are accepted while the counter is 0 through 19.
        return _nestCounter < MAX_NESTED_DISPATCHES;
    }

    void incrnestCounter() {
        _nestCounter++;
    }

    void decrnestCounter() {
        _nestCounter--;
    }

    WServletContext getWServletContext() {
        return _wctx;
    }

    void setWServletContext(WServletContext ctx) {
        // Replacing the context also changes where getRequestDispatcher and getRealPath resolve,
        // and which parameter encoding is used on the first parameter read.
        _wctx = ctx;
    }
}
