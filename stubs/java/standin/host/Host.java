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
    public static boolean isUserInRole(long h, String realm, int authMethod, String user, String role) { return srv().groups(user).contains(role); }

    public static void addHeaderPrivate(long h, String n, String v) { r(h).setHeader(n, v, true); }
    public static void addHeaderPrivateBytes(long h, String n, byte[] v) { r(h).setHeader(n, iso(v), true); }
    public static void setHeaderPrivate(long h, String n, String v) { r(h).setHeader(n, v, false); }
    public static void setHeaderPrivateBytes(long h, String n, byte[] v) { r(h).setHeader(n, iso(v), false); }

    public static String getHeader(long h, String n) { return r(h).header(n); }
    public static String[] getAllHeaderNames(long h) { return r(h)._headers.keySet().toArray(new String[0]); }
    public static String getContentType(long h) { return r(h).header("Content-Type"); }
    public static String getRequestCharacterEncoding(long h) { return Request.charset(r(h).header("Content-Type")); }

    public static int getContentLength(long h) {
        String v = r(h).header("Content-Length");
        return v == null ? -1 : Integer.parseInt(v.trim());
    }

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
    public static String getProtocol(long h) { return r(h)._protocol; }
    public static String getQueryString(long h) { return r(h)._query; }
    public static String getRemoteAddr(long h) { return r(h)._remoteAddr; }
    public static String getRemoteHost(long h) { return r(h)._remoteHost; }
    public static String getRequestPath(long h) { return r(h)._path; }
    public static String getRequestURI(long h) { return r(h)._path; }
    public static String getServerNamePrivate(long h) { return srv()._serverName; }
    public static int getServerPort(long h) { return srv().getPort(); }
    public static boolean isSecure(long h) { return false; }
    public static String getPathInfo(long h) { return r(h)._pathInfo; }
    public static String getServletPath(long h) { return r(h)._servletPath; }
    public static String getRealPath(long h, String v) { return v == null ? null : srv().real(v); }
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
        String[] s = { r._path, r._query, r._servletPath, r._pathInfo,
                       r._vars.get("servlet-name"), r._vars.get("context-path") };
        WebApps.App app = r._app;
        r.params(); // the native parameters stay the original request's; the engine adds the new query
        int q = uri.indexOf('?');
        r._path = r._servletPath = q < 0 ? uri : uri.substring(0, q);
        r._query = q < 0 ? null : uri.substring(q + 1);
        r._pathInfo = null;
        try {
            return srv().dispatch(r);
        } finally {
            r._path = s[0]; r._query = s[1]; r._servletPath = s[2]; r._pathInfo = s[3]; r._app = app;
            setRequestVariable(h, "servlet-name", s[4]);
            setRequestVariable(h, "context-path", s[5]);
        }
    }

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

    public static void setStatusPrivate(long h, int status, String msg, byte[] msgBytes) {
        Request r = r(h);
        if (!r._ssi && !r._committed)
            r._status = status;
    }

    public static boolean writeBytePrivate(long h, byte b) { return r(h).write(new byte[] { b }, 0, 1); }
    public static int writePrivate(long h, byte[] d, int off, int len) { return r(h).write(d, off, len) ? len : -1; }
    public static void ostream_reset(long h) { r(h)._buf.reset(); }
    public static boolean ostream_wasFlushed(long h) { return r(h)._committed; }

    public static void ostream_flush(long h) {
        try {
            r(h).commit();
        } catch (IOException e) {
            r(h)._error = e.toString();
        }
    }
}
