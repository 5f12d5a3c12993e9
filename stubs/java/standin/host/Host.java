/*
 * Stands in for the host web server: the Java side of the natives of NSServletSession. libnshost forwards
 * each native here with the request handle first; the handle names a Request record.
 */
package standin.host;

import java.io.IOException;
import java.util.*;

public final class Host {
    private Host() {
    }

    static Request r(long h) {
        Request r = Request._all.get(h);
        if (r == null)
            throw new IllegalStateException("no request for handle " + h);
        return r;
    }

    private static String[] array(List<String> l) { return l.isEmpty() ? null : l.toArray(new String[0]); }
    private static String iso(byte[] b) { return b == null ? null : new String(b, Request.ISO); }
    private static HostServer srv() { return HostServer._srv; }

    public static boolean Authorize(long h, String user, String uri, String method) { return srv().authorize(user, uri, method); }
    public static boolean isAuthRequired(long h, String uri, String method) { return srv().rule(uri, method) != null; }
    public static boolean isUserInRole(long h, String realm, int am, String user, String role) { return srv().groups(user).contains(role); }

    public static void addHeaderPrivate(long h, String n, String v) { r(h).setHeader(n, v, true); }
    public static void addHeaderPrivateBytes(long h, String n, byte[] v) { r(h).setHeader(n, iso(v), true); }
    public static void setHeaderPrivate(long h, String n, String v) { r(h).setHeader(n, v, false); }
    public static void setHeaderPrivateBytes(long h, String n, byte[] v) { r(h).setHeader(n, iso(v), false); }
    public static String getResponseHeader(long h, String n) { return r(h).resHeaders(n).stream().findFirst().orElse(null); }
    public static String[] getAllResponseHeaders(long h, String n) { return array(r(h).resHeaders(n)); }
    public static String getLocation(long h, String x) { return getResponseHeader(h, "Location"); }
    public static String getResponseCharacterEncoding(long h) { return Request.charset(getResponseHeader(h, "Content-Type")); }

    public static String[] getAllResponseCharacterEncodings(long h) {
        List<String> l = new ArrayList<>();
        for (String ct : r(h).resHeaders("Content-Type"))
            if (Request.charset(ct) != null)
                l.add(Request.charset(ct));
        return array(l);
    }

    public static String getHeader(long h, String n) { return r(h).header(n); }
    public static String[] getAllHeaderNames(long h) { return r(h)._headers.keySet().toArray(new String[0]); }
    public static String getContentType(long h) { return r(h).header("Content-Type"); }
    public static String getRequestCharacterEncoding(long h) { return Request.charset(r(h).header("Content-Type")); }

    public static int getContentLength(long h) {
        String v = r(h).header("Content-Length");
        return v == null ? -1 : Integer.parseInt(v.trim());
    }

    public static String getCgiVariable(long h, String n) {
        Request r = r(h);
        switch (n) {
        case "SERVER_SOFTWARE": return "standin-host/1.0";
        case "SERVER_NAME": return srv()._serverName;
        case "REMOTE_ADDR": return r._remoteAddr;
        case "REQUEST_METHOD": return r._method;
        case "QUERY_STRING": return r._query;
        default: return null;
        }
    }

    public static String getClientOption(long h, String n) { return r(h)._vars.get(n); }
    public static String getServerOption(long h, String n) { return srv()._props.getProperty(n); }
    public static String getRequestVariable(long h, String n) { return r(h)._vars.get(n); }

    public static void setRequestVariable(long h, String n, String v) {
        if (v == null)
            r(h)._vars.remove(n);
        else
            r(h)._vars.put(n, v);
    }

    public static String getAuthType(long h) { return r(h)._vars.get("auth-type"); }
    public static String getRemoteUser(long h) { return r(h)._vars.get("auth-user"); }
    public static String getErrorMessage(long h) { return r(h)._error; }
    public static String getMethodName(long h) { return r(h)._method; }
    public static String getObjectType(long h) { return "magnus-internal/servlet"; }
    public static String getOrigReqUri(long h) { return r(h)._origUri; }
    public static String getOrigReqStatusMsg(long h) { return r(h)._origStatusMsg; }
    public static String getProtocol(long h) { return r(h)._protocol; }
    public static String getQueryString(long h) { return r(h)._query; }
    public static String getRemoteAddr(long h) { return r(h)._remoteAddr; }
    public static String getRemoteHost(long h) { return r(h)._remoteHost; }
    public static String getRequestPath(long h) { return r(h)._path; }
    public static String getRequestURI(long h) { return r(h)._path; }
    public static String getRequestURL(long h) { return "http://" + srv()._serverName + ":" + srv().getPort() + r(h)._path; }
    public static String getServerNamePrivate(long h) { return srv()._serverName; }
    public static int getServerPort(long h) { return srv().getPort(); }
    public static boolean isSecure(long h) { return false; }
    public static String getScriptName(long h) { return r(h)._scriptName; }
    public static void setScriptName(long h, String v) { r(h)._scriptName = v; }
    public static String getPathInfo(long h) { return r(h)._pathInfo; }
    public static void setPathInfo(long h, String v) { r(h)._pathInfo = v; }
    public static String getServletPath(long h) { return r(h)._servletPath; }
    public static String getPathTranslated(long h) { return getRealPath(h, r(h)._pathInfo); }
    public static String getRealPath(long h, String v) { return v == null ? null : srv().real(v); }
    public static boolean isInternalRequest(long h) { return r(h)._internal; }
    public static boolean isSSIRequest(long h) { return r(h)._ssi; }
    public static String getSSIServletCode(long h) { return r(h)._code; }
    public static String getSSIServletCodebase(long h) { return r(h)._codebase; }
    public static String getSSIServletName(long h) { return r(h)._name; }
    public static String[] getSSIServletInitParams(long h) { return r(h)._initParams; }

    public static String[] getAllParameterNames(long h) { return r(h).params().keySet().toArray(new String[0]); }

    public static byte[][] getParameterByteValues(long h, String n) {
        List<byte[]> l = r(h).params().get(n);
        return l == null ? null : l.toArray(new byte[0][]);
    }

    public static byte[] getParameterBytes(long h, String n) {
        byte[][] b = getParameterByteValues(h, n);
        return b == null ? null : b[0];
    }

    public static String getParameter(long h, String n) {
        byte[] b = getParameterBytes(h, n);
        return b == null ? null : r(h).str(b);
    }

    public static String[] getParameterValues(long h, String n) {
        List<String> s = new ArrayList<>();
        for (byte[] b : r(h).params().getOrDefault(n, new ArrayList<>()))
            s.add(r(h).str(b));
        return array(s);
    }

    public static boolean internalRedirect(long h, String uri, boolean retainCGIVariables) {
        Request r = r(h);
        String[] s = { r._path, r._query, r._servletPath, r._pathInfo, r._scriptName, r._origStatusMsg,
                       r._vars.get("servlet-name"), r._vars.get("context-path") };
        boolean internal = r._internal;
        WebApps.App app = r._app;
        r.params(); // the native parameters stay the original request's; the engine adds the new query
        int q = uri.indexOf('?');
        r._path = r._servletPath = r._scriptName = q < 0 ? uri : uri.substring(0, q);
        r._query = q < 0 ? null : uri.substring(q + 1);
        r._pathInfo = null;
        r._internal = true;
        r._origStatusMsg = r._message;
        try {
            return srv().dispatch(r);
        } finally {
            r._path = s[0]; r._query = s[1]; r._servletPath = s[2]; r._pathInfo = s[3]; r._scriptName = s[4];
            r._origStatusMsg = s[5]; r._internal = internal; r._app = app;
            setRequestVariable(h, "servlet-name", s[6]);
            setRequestVariable(h, "context-path", s[7]);
        }
    }

    public static int available(long h, int n) { return Math.min(n, r(h)._body.length - r(h)._pos); }

    public static int read(long h, byte[] d, int off, int len) {
        Request r = r(h);
        int n = Math.min(len, r._body.length - r._pos);
        if (n <= 0)
            return len == 0 ? 0 : -1;
        System.arraycopy(r._body, r._pos, d, off, n);
        r._pos += n;
        return n;
    }

    public static int readByte(long h) {
        Request r = r(h);
        return r._pos < r._body.length ? r._body[r._pos++] & 0xff : -1;
    }

    public static int readLine(long h, byte[] d, int off, int len) { return r(h).readLine(d, off, len); }

    public static boolean skip(long h, int n) {
        Request r = r(h);
        int k = Math.max(0, Math.min(n, r._body.length - r._pos));
        r._pos += k;
        return k == n;
    }

    public static void setStatusPrivate(long h, int status, String msg, byte[] msgBytes) {
        Request r = r(h);
        if (!r._ssi && !r._committed) {
            r._status = status;
            r._message = msg != null ? msg : iso(msgBytes);
        }
    }

    public static boolean startResponsePrivate(long h) { return true; }
    public static boolean writeBytePrivate(long h, byte b) { return r(h).write(new byte[] { b }, 0, 1); }
    public static int writePrivate(long h, byte[] d, int off, int len) { return r(h).write(d, off, len) ? len : -1; }
    public static boolean ostream_canWrite(long h, int len) { return r(h)._error == null; }
    public static int ostream_getSize(long h) { return r(h)._size; }
    public static void ostream_reset(long h) { r(h)._buf.reset(); }
    public static void ostream_setFlushTimer(long h, int ms) { r(h)._flushTimer = ms; }
    public static void ostream_setSize(long h, int n) { r(h)._size = n > 0 ? n : r(h)._size; }
    public static boolean ostream_wasFlushed(long h) { return r(h)._committed; }

    public static void ostream_flush(long h) {
        try {
            r(h).commit();
        } catch (IOException e) {
            r(h)._error = e.toString();
        }
    }
}
