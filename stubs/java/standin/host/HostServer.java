/*
 * Stands in for the host web server: an HTTP server on com.sun.net.httpserver that starts the servlet
 * engine the way the native host does (loads libnshost, creates NSServletRunner on the configuration
 * folder, hands it every request by handle, destroys it on shutdown), serves the document root for what
 * the engine declines, expands <SERVLET> tags of .shtml pages, keeps the users, access rules and
 * mime types of <configDir>/server.properties, and applies the access rules to web applications
 * without form login.
 */
package standin.host;

import com.meltatra.server.http.servlet.NSServletRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostServer implements HttpHandler {
    static HostServer _srv;
    private static final Pattern SERVLET = Pattern.compile("(?is)<SERVLET\\b([^>]*)>(.*?)</SERVLET\\s*>");
    private static final Pattern PARAM = Pattern.compile("(?i)<PARAM\\b([^>]*)>");
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Properties _props = new Properties();
    final File _confDir, _docRoot;
    final String _serverName;
    final Map<String, String> _passwords = new HashMap<>();
    final Map<String, List<String>> _groups = new HashMap<>();
    final Map<String, String> _mime = new HashMap<>();
    final List<Rule> _acl = new ArrayList<>();
    private NSServletRunner _runner;
    private HttpServer _http;
    private ExecutorService _pool;
    private boolean _stopped;

    static final class Rule {
        final WebApps.App _app;
        final String _prefix, _method;
        final Set<String> _allow = new HashSet<>();

        Rule(WebApps.App app, String prefix, String method, String allow) {
            _app = app;
            _prefix = prefix;
            _method = method == null ? "*" : method.trim().toUpperCase();
            for (String a : allow.split(","))
                if (!a.trim().isEmpty())
                    _allow.add(a.trim());
        }

        int match(String uri, String method) {
            String p = _app == null ? _prefix : _app._ctx == null ? null : _app._ctx + _prefix;
            return p != null && uri.startsWith(p) && (_method.equals("*") || method != null
                && Arrays.asList(_method.split("\\s*,\\s*")).contains(method.toUpperCase())) ? p.length() : -1;
        }
    }

    HostServer(String configDir) throws IOException {
        _confDir = new File(configDir).getCanonicalFile();
        try (InputStream in = new FileInputStream(new File(_confDir, "server.properties"))) {
            _props.load(in);
        }
        _docRoot = file(_props.getProperty("docroot", "docroot")).getCanonicalFile();
        _serverName = _props.getProperty("serverName", "localhost");
        for (String l : lines("users")) {
            String[] f = l.split(":", 3);
            _passwords.put(f[0], f.length > 1 ? f[1] : "");
            _groups.put(f[0], Arrays.asList(f.length > 2 ? f[2].trim().split("\\s*,\\s*") : new String[0]));
        }
        for (String l : lines("acl")) {
            String[] f = l.split("\\s+");
            if (f.length == 3)
                _acl.add(new Rule(null, f[0], f[1], f[2]));
        }
        for (String l : lines("mimeTypes")) {
            String[] f = l.split("\\s+");
            for (int i = 1; i < f.length; i++)
                _mime.put(f[i].toLowerCase(), f[0]);
        }
    }

    private File file(String p) {
        return new File(p).isAbsolute() ? new File(p) : new File(_confDir, p);
    }

    private List<String> lines(String key) throws IOException {
        List<String> r = new ArrayList<>();
        String p = _props.getProperty(key);
        if (p != null)
            for (String l : Files.readAllLines(file(p).toPath(), Request.ISO))
                if (!(l = l.trim()).isEmpty() && !l.startsWith("#"))
                    r.add(l);
        return r;
    }

    /** port 0 = any free port, a negative port = the port of server.properties (default 8080). */
    public static HostServer start(String configDir, int port) throws Exception {
        System.loadLibrary("nshost");
        HostServer s = new HostServer(configDir);
        _srv = s;
        WebApps._apps.clear();
        s._runner = new NSServletRunner(configDir);
        if (port < 0)
            port = Integer.parseInt(s._props.getProperty("port", "8080").trim());
        s._http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s._http.createContext("/", s);
        s._http.setExecutor(s._pool = Executors.newCachedThreadPool());
        s._http.start();
        return s;
    }

    public NSServletRunner getRunner() {
        return _runner;
    }

    public int getPort() {
        return _http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (_stopped)
            return;
        _stopped = true;
        _http.stop(0);
        _pool.shutdown();
        _runner.destroy();
    }

    public static void main(String[] args) throws Exception {
        HostServer s = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : -1);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("http://127.0.0.1:" + s.getPort() + "/");
    }

    boolean checkUser(String user, String pw) {
        return user != null && pw != null && pw.equals(_passwords.get(user));
    }

    List<String> groups(String user) {
        return user == null ? Collections.emptyList() : _groups.getOrDefault(user, Collections.emptyList());
    }

    Rule rule(String uri, String method) {
        List<Rule> all = new ArrayList<>(_acl);
        WebApps._apps.values().forEach(a -> all.addAll(a._acl));
        Rule best = null;
        for (Rule r : all)
            if (r.match(uri, method) > (best == null ? -1 : best.match(uri, method)))
                best = r;
        return best;
    }

    boolean authorize(String user, String uri, String method) {
        Rule r = rule(uri, method);
        if (r == null)
            return true;
        if (user == null || user.equals("anyone"))
            return false;
        return r._allow.contains(user) || groups(user).stream().anyMatch(g -> r._allow.contains("@" + g));
    }

    String real(String vpath) {
        File f = new File(_docRoot, vpath);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    public void handle(HttpExchange ex) {
        Request r = null;
        try {
            r = new Request(ex);
            boolean ok = denied(r) || dispatch(r);
            if (!ok)
                r._status = 404;
            WebApps.App a = r._app;
            String ep = a == null ? null : a._errors.get(r._status);
            if (ep != null && r._status >= 400 && !r._committed) {
                int st = r._status;
                r._buf.reset();
                r._vars.put("error-status", String.valueOf(st));
                ok = Host.internalRedirect(r._handle, a._ctx + ep, false);
                if (!r._committed)
                    r._status = st;
            }
            if (!ok) {
                r._buf.reset();
                r.setHeader("Content-Type", "text/plain", false);
                r.put(("Not Found: " + r._path + "\n").getBytes(Request.ISO));
            }
            r.finish();
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (r == null || !r._committed)
                    ex.sendResponseHeaders(500, -1);
            } catch (IOException e) {
            }
        } finally {
            if (r != null)
                Request._all.remove(r._handle);
            ex.close();
        }
    }

    /**
     * The host's own check for a web application without form login (form login is the engine's):
     * 401 with a challenge for the realm without valid credentials, 403 for a user the rule leaves out.
     */
    private boolean denied(Request r) {
        WebApps.App a = WebApps.find(r._path);
        String uri = URI.create(r._path).normalize().getPath(), user = r._vars.get("auth-user");
        if (a == null || a._auth != null && "FORM".equalsIgnoreCase(a._auth[0]) || authorize(user, uri, r._method))
            return false;
        r._app = a;
        r._status = user == null ? 401 : 403;
        if (user == null)
            r.setHeader("WWW-Authenticate", "Basic realm=\"" + (a._auth == null || a._auth[1] == null
                ? _serverName : a._auth[1]) + "\"", false);
        r.setHeader("Content-Type", "text/plain", false);
        r.put((user == null ? "Unauthorized\n" : "Forbidden\n").getBytes(Request.ISO));
        return true;
    }

    boolean dispatch(Request r) {
        WebApps.map(r);
        return _runner.service(r._handle) || serveFile(r);
    }

    private boolean serveFile(Request r) {
        try {
            String p = URLDecoder.decode(r._path.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (r._app != null && p.substring(r._app._ctx.length()).toUpperCase().matches("/(WEB|META)-INF(/.*)?"))
                return false;
            File f = new File(_docRoot, p).getCanonicalFile();
            if (f.isDirectory())
                f = new File(f, "index.html");
            // a page of the servlet engine is never sent as a file
            if (!f.toPath().startsWith(_docRoot.toPath()) || !f.isFile() || f.getName().endsWith(".jsp"))
                return false;
            byte[] data = Files.readAllBytes(f.toPath());
            String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
            if (ext.equalsIgnoreCase("shtml")) {
                r.setHeader("Content-Type", "text/html", false);
                ssi(r, new String(data, Request.ISO));
            } else {
                r.setHeader("Content-Type", WebApps.mimeType(r._app, ext, true), false);
                r.put(data);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            r._error = e.toString();
            return false;
        }
    }

    private void ssi(Request r, String page) {
        Matcher m = SERVLET.matcher(page);
        int at = 0;
        while (m.find()) {
            r.put(page.substring(at, m.start()).getBytes(Request.ISO));
            at = m.end();
            Map<String, String> t = attrs(m.group(1));
            List<String> ps = new ArrayList<>();
            for (Matcher pm = PARAM.matcher(m.group(2)); pm.find();) {
                Map<String, String> pa = attrs(pm.group(1));
                ps.add(pa.get("NAME"));
                ps.add(pa.get("VALUE"));
            }
            Request c = r.child(t.get("CODE"), t.get("CODEBASE"), t.get("NAME"), ps.toArray(new String[0]));
            try {
                _runner.service(c._handle);
                r.put(c._buf.toByteArray());
            } finally {
                Request._all.remove(c._handle);
            }
        }
        r.put(page.substring(at).getBytes(Request.ISO));
    }

    private static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<>();
        for (Matcher m = ATTR.matcher(s); m.find();)
            a.put(m.group(1).toUpperCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        return a;
    }
}
