/*
 * Stands in for the host web server: the Java side of the natives of CWebAppSupport. A record per web
 * application handle keeps what the engine pushes (context path, servlet and mime maps, error pages,
 * index files, access rules, login method); the host maps requests under a context path with it.
 */
package standin.host;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class WebApps {
    static final Map<Long, App> _apps = new ConcurrentHashMap<>();

    static final class App {
        String _ctx;
        String[] _auth;
        final Map<String, String[]> _mime = new HashMap<>();
        final Map<String, String> _maps = new LinkedHashMap<>();
        final Map<Integer, String> _errors = new HashMap<>();
        final List<String[]> _index = new ArrayList<>();
        final List<HostServer.Rule> _acl = new ArrayList<>();

        String[] match(String rel, boolean dflt) {
            String best = null;
            for (Map.Entry<String, String> e : _maps.entrySet()) {
                String p = e.getKey();
                if (p.equals(rel))
                    return new String[] { e.getValue(), rel, null };
                if (p.endsWith("/*")) {
                    String b = p.substring(0, p.length() - 2);
                    if ((rel.equals(b) || rel.startsWith(b + "/")) && (best == null || b.length() > best.length() - 2))
                        best = p;
                }
            }
            if (best != null) {
                int n = best.length() - 2;
                return new String[] { _maps.get(best), rel.substring(0, n), rel.length() > n ? rel.substring(n) : null };
            }
            for (Map.Entry<String, String> e : _maps.entrySet())
                if (e.getKey().startsWith("*.") && rel.endsWith(e.getKey().substring(1)))
                    return new String[] { e.getValue(), rel, null };
            return dflt && _maps.containsKey("/") ? new String[] { _maps.get("/"), rel, null } : null;
        }
    }

    private WebApps() {
    }

    static App app(long p) {
        return _apps.computeIfAbsent(p, k -> new App());
    }

    static App find(String path) {
        App best = null;
        for (App a : _apps.values())
            if (a._ctx != null && (path.equals(a._ctx) || path.startsWith(a._ctx + "/"))
                && (best == null || a._ctx.length() > best._ctx.length()))
                best = a;
        return best;
    }

    static void map(Request r) {
        r._vars.remove("servlet-name");
        r._vars.remove("context-path");
        App a = r._app = find(r._path);
        if (a == null)
            return;
        r._vars.put("context-path", a._ctx);
        String rel = r._path.substring(a._ctx.length());
        if (rel.isEmpty())
            r._path += rel = "/";
        if (rel.endsWith("/"))
            for (String[] ix : a._index)
                if (r._path.startsWith(ix[0]) && (a.match(rel + ix[1], false) != null
                    || new File(HostServer._srv._docRoot, r._path + ix[1]).isFile())) {
                    r._path += ix[1];
                    rel += ix[1];
                    break;
                }
        String[] m = a.match(rel, true);
        r._servletPath = m == null ? rel : m[1];
        r._pathInfo = m == null ? null : m[2];
        if (m != null)
            r._vars.put("servlet-name", m[0]);
    }

    /** The mime type of a file name or extension, app map first; withCharset adds the app map's charset. */
    static String mimeType(App a, String ext, boolean withCharset) {
        ext = ext.substring(ext.lastIndexOf('.') + 1).toLowerCase();
        String[] t = a == null ? null : a._mime.get(ext);
        if (t != null)
            return withCharset && t[1] != null ? t[0] + "; charset=" + t[1] : t[0];
        return HostServer._srv._mime.getOrDefault(ext, withCharset ? "application/octet-stream" : null);
    }

    public static boolean Authenticate(long p, String user, String pw, String authInfo) {
        return HostServer._srv.checkUser(user, pw);
    }

    public static int applyConfig(long p) { return 0; }

    public static boolean addErrorPage(long p, String errorcode, int ecode, String path) {
        app(p)._errors.put(ecode, path.startsWith("/") ? path : "/" + path);
        return true;
    }

    public static boolean addIndexFileList(long p, String pathPrefix, String indexfile) {
        String pre = pathPrefix == null ? "/" : pathPrefix.replaceAll("\\*$", "");
        for (String f : indexfile.trim().split("[,\\s]+"))
            app(p)._index.add(new String[] { pre, f.replaceAll("^/", "") });
        return true;
    }

    public static boolean addMimeMap(long p, String ext, String type, String charset) {
        app(p)._mime.put(ext.replaceAll("^\\.", "").toLowerCase(), new String[] { type, charset });
        return true;
    }

    public static boolean addServletMap(long p, String urlPattern, String servletName, String runAs) {
        app(p)._maps.put(urlPattern, servletName);
        return true;
    }

    public static boolean addWebAppObject(long p, String type, String name, Object obj) {
        if ("web-app".equals(type))
            app(p)._ctx = name.equals("/") ? "" : name;
        return true;
    }

    public static int configWebAppAcl(long p, String derName, String method, String pathPrefix, String users,
                                      String groups, String hosts, String authInfo) {
        String allow = (users == null ? "" : users) + (groups == null ? "" : ",@" + groups.trim().replaceAll("\\s*,\\s*", ",@"));
        String prefix = pathPrefix == null ? "/" : pathPrefix.replaceAll("\\*$", "");
        app(p)._acl.add(new HostServer.Rule(app(p), prefix, method, allow));
        return 0;
    }

    public static int configWebAppAuthentication(long p, String authType, String dbInfo, String authCacheTimeout,
                                                 String pathPrefixes) {
        app(p)._auth = new String[] { authType, dbInfo, authCacheTimeout, pathPrefixes };
        return 0;
    }

    public static String getDocRoot(long p) {
        String c = app(p)._ctx;
        return HostServer._srv.real(c == null ? "/" : c);
    }

    public static String getMimeType(long p, String ext) { return mimeType(app(p), ext, false); }

    public static boolean removeWebAppObject(long p, String name) {
        App a = app(p);
        if (name.equals(a._ctx) || name.equals("/") && "".equals(a._ctx)) {
            a._ctx = null;
            return true;
        }
        return false;
    }
}
