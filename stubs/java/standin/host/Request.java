/*
 * Stands in for the host web server: the record the host keeps per request (and per SSI tag) behind the
 * native handle that NSServletSession carries, with the response buffer that goes out through HttpServer.
 */
package standin.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request implements Cloneable {
    static final Map<Long, Request> _all = new ConcurrentHashMap<>();
    static final Charset ISO = StandardCharsets.ISO_8859_1;
    private static final AtomicLong _next = new AtomicLong();
    private static final Pattern JSID = Pattern.compile("(?i);jsessionid=([^;/]*)");
    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset\\s*=\\s*\"?([^\";\\s]+)");

    long _handle;
    HttpExchange _ex;
    String _method, _path, _query, _protocol, _remoteAddr, _remoteHost;
    String _servletPath, _pathInfo, _error;
    Headers _headers;
    byte[] _body;
    int _pos, _status = 200, _size = 8192;
    Hashtable<String, String> _vars = new Hashtable<>();
    Map<String, List<byte[]>> _params;
    List<String[]> _resHeaders = new ArrayList<>();
    ByteArrayOutputStream _buf = new ByteArrayOutputStream();
    OutputStream _out;
    boolean _committed, _ssi;
    String _code, _codebase, _name;
    String[] _initParams;
    WebApps.App _app;

    Request(HttpExchange ex) throws IOException {
        _ex = ex;
        _method = ex.getRequestMethod();
        _path = ex.getRequestURI().getRawPath();
        Matcher m = JSID.matcher(_path);
        if (m.find()) {
            _vars.put("JSESSIONID", m.group(1));
            _path = _path.substring(0, m.start()) + _path.substring(m.end());
        }
        _servletPath = _path;
        _query = ex.getRequestURI().getRawQuery();
        _protocol = ex.getProtocol();
        _headers = ex.getRequestHeaders();
        _body = ex.getRequestBody().readAllBytes();
        InetSocketAddress ra = ex.getRemoteAddress();
        _remoteAddr = ra.getAddress().getHostAddress();
        _remoteHost = ra.getHostString();
        String a = header("Authorization");
        if (a != null && a.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), ISO).split(":", 2);
                if (up.length == 2 && HostServer._srv.checkUser(up[0], up[1])) {
                    _vars.put("auth-user", up[0]);
                    _vars.put("auth-type", "BASIC");
                }
            } catch (IllegalArgumentException e) {
            }
        }
        register();
    }

    private void register() {
        _handle = _next.incrementAndGet();
        _all.put(_handle, this);
    }

    Request child(String code, String codebase, String name, String[] initParams) {
        Request c;
        try {
            c = (Request) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        c._ex = null;
        c._vars = new Hashtable<>(_vars);
        c._resHeaders = new ArrayList<>();
        c._buf = new ByteArrayOutputStream();
        c._committed = false;
        c._status = 200;
        c._error = null;
        c._ssi = true;
        c._code = code; c._codebase = codebase; c._name = name; c._initParams = initParams;
        c.register();
        return c;
    }

    String header(String n) {
        return _headers.getFirst(n);
    }

    static String charset(String contentType) {
        Matcher m = contentType == null ? null : CHARSET.matcher(contentType);
        return m != null && m.find() ? m.group(1) : null;
    }

    Map<String, List<byte[]>> params() {
        if (_params == null) {
            _params = new LinkedHashMap<>();
            parse(_query);
            String ct = header("Content-Type");
            if ("POST".equalsIgnoreCase(_method) && ct != null
                && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parse(new String(_body, _pos, _body.length - _pos, ISO));
                _pos = _body.length;
            }
        }
        return _params;
    }

    void parse(String s) {
        if (s != null)
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty())
                    _params.computeIfAbsent(str(unescape(i < 0 ? kv : kv.substring(0, i))), k -> new ArrayList<>())
                           .add(unescape(i < 0 ? "" : kv.substring(i + 1)));
            }
    }

    private static byte[] unescape(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                && Character.digit(s.charAt(i + 2), 16) >= 0) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else
                o.write(c == '+' ? ' ' : c);
        }
        return o.toByteArray();
    }

    String str(byte[] b) {
        String enc = charset(header("Content-Type"));
        try {
            return enc == null ? new String(b, ISO) : new String(b, enc);
        } catch (UnsupportedEncodingException e) {
            return new String(b, ISO);
        }
    }

    void setHeader(String n, String v, boolean add) {
        if (_ssi || _committed || n == null || v == null)
            return;
        if (!add)
            _resHeaders.removeIf(h -> h[0].equalsIgnoreCase(n));
        _resHeaders.add(new String[] { n, v });
    }

    boolean write(byte[] b, int off, int len) {
        try {
            if (_ex != null && _buf.size() + len > _size) {
                commit();
                if (len > _size) {
                    if (!noBody())
                        _out.write(b, off, len);
                    return true;
                }
            }
            _buf.write(b, off, len);
            return true;
        } catch (IOException e) {
            _error = e.toString();
            return false;
        }
    }

    void put(byte[] b) {
        write(b, 0, b.length);
    }

    private boolean noBody() {
        return "HEAD".equalsIgnoreCase(_method) || _status < 200 || _status == 204 || _status == 304;
    }

    private void sendHeaders(long len) throws IOException {
        for (String[] kv : _resHeaders)
            if (!kv[0].equalsIgnoreCase("Content-length"))
                _ex.getResponseHeaders().add(kv[0], kv[1]);
        _ex.sendResponseHeaders(_status, noBody() ? -1 : len);
        _out = _ex.getResponseBody();
        _committed = true;
    }

    void commit() throws IOException {
        if (_ex == null)
            return;
        if (!_committed)
            sendHeaders(0);
        if (!noBody())
            _buf.writeTo(_out);
        _buf.reset();
        _out.flush();
    }

    void finish() throws IOException {
        if (!_committed)
            sendHeaders(_buf.size() == 0 ? -1 : _buf.size());
        if (!noBody())
            _buf.writeTo(_out);
        _out.close();
    }
}
