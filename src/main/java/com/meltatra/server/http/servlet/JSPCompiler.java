/*
 * Turns a JSP page into Java source for an HttpServlet subclass and compiles it into the page's
 * class cache folder. compileInstance translates the page again, writes the source as UTF-8 and
 * runs the compiler with a class path made of that folder, the servlet API and this class's own
 * location. read stores each page's parsed record and file time, so updateCache re-reads only
 * changed pages, and getErrorPage and getFileBytes answer from that record. All three tables are
 * static and keyed by the cache key.
 */
package com.meltatra.server.http.servlet;

import com.meltatra.server.http.util.JSPMap;
import com.meltatra.server.http.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSP 0.92 page compiler: translates a page into the source of a servlet class named after
 * its cache key, writes it into the class cache folder and compiles it there. The pages read are
 * kept by key, with their modification time, for the error page and the page text.
 */
class JSPCompiler {

    /**
     * Filled only by setClassCache; compileInstance needs an entry for its key.
     */
    private static Hashtable _classCaches = new Hashtable();
    private static Hashtable _cache = new Hashtable();
    private static Hashtable _stamps = new Hashtable();

    /**
     * Three alternatives: a comment tag, which sets no group and is dropped; a scriptlet with an
     * optional @ or = marker in group 1 and its content in group 2; and a server-side script block
     * whose body is group 3. DOTALL lets tags span lines, and the reluctant .*? stops at the first
     * closing mark.
     */
    private static final Pattern _tags = Pattern.compile("<%--.*?--%>|<%(@|=)?(.*?)%>"
            + "|<script\\s+runat\\s*=\\s*[\"']?server[\"']?\\s*>(.*?)</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches name="value" pairs inside a directive; only double-quoted values are picked up.
     */
    private static final Pattern _attrs = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private JSPCompiler() {
    }

    /**
     * The class cache folder of the page with that key: its entity's class path.
     */
    static void setClassCache(String key, String dir) {
        _classCaches.put(key, dir);
    }

    /**
     * Synchronized on the class, so compilations run one at a time and no two write a source file
     * at once.
     */
    static synchronized void compileInstance(String servletPath) throws Exception {
        String key = JSPMap.pathToCache(servletPath);
        String cls = JSPMap.cacheToClass(key);
        // setClassCache must have registered this key beforehand, or there is no folder for the
        // source and class files.
        String classCache = (String) _classCaches.get(key);
        File src = new File(classCache, cls + ".java");
        if (LogUtil.enableTrace)
            LogUtil.TRACE(6, "JSPCompiler.compileInstance(): " + servletPath + " -> " + src.getPath());
        Writer w = new OutputStreamWriter(new FileOutputStream(src), "UTF-8");
        try {
            // read(key) translates the page again and refreshes its cache entry, whether or not
            // the page changed.
            w.write(read(key));
        } finally {
            w.close();
        }
        // location gives the folder or jar each class was loaded from, so the generated servlet
        // can resolve javax.servlet types and the classes loaded from where this compiler was.
        String cp = classCache + File.pathSeparator + location(javax.servlet.Servlet.class)
                + File.pathSeparator + location(JSPCompiler.class);
        // Compiler messages go into an in-memory stream that is then dropped; -d puts the class
        // file into the class cache folder.
        IWSJavaC.compile(new String[] { "-encoding", "UTF-8", "-classpath", cp, "-d", classCache,
                src.getPath() }, new ByteArrayOutputStream());
        if (LogUtil.enableTrace)
            LogUtil.TRACE(6, "JSPCompiler.compileInstance(): compiled "
                    + JSPMap.cacheToClassFile(classCache, key).getPath());
    }

    static void updateCache(String key) throws Exception {
        JSPCacheStruct s = (JSPCacheStruct) _cache.get(key);
        Long stamp = (Long) _stamps.get(key);
        // Re-reads when there is no entry, no stamp, or the page's modification time differs in
        // either direction from the recorded one.
        if (s == null || stamp == null || stamp.longValue() != s.file.lastModified())
            read(key);
    }

    static String getErrorPage(String key) {
        JSPCacheStruct s = (JSPCacheStruct) _cache.get(key);
        return (s == null) ? null : s.errorPage;
    }

    static Object getFileBytes(String key) {
        JSPCacheStruct s = (JSPCacheStruct) _cache.get(key);
        // Never null: a missing entry or missing text gives an empty char array.
        return (s == null || s.contents == null) ? new char[0] : s.contents;
    }

    private static String location(Class c) throws Exception {
        // Converting through toURI decodes escapes such as %20 before the file path is built.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Reads the page into the cache and returns its translation.
     */
    private static String read(String key) throws Exception {
        // The time is taken before translating, so an edit made during translation leaves an older
        // stamp and the next updateCache reads the page again.
        long stamp = JSPMap.cacheToJSP(key).lastModified();
        JSPCacheStruct s = new JSPCacheStruct(key, null);
        String source = translate(JSPMap.cacheToClass(key), s);
        _cache.put(key, s);
        _stamps.put(key, Long.valueOf(stamp));
        return source;
    }

    private static String translate(String cls, JSPCacheStruct s) {
        String text = new String(s.contents);
        StringBuffer imports = new StringBuffer(
                "import java.io.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n");
        StringBuffer decls = new StringBuffer();
        StringBuffer body = new StringBuffer();
        String type = "text/html";
        Matcher m = _tags.matcher(text);
        int pos = 0;
        while (m.find()) {
            // Text before each tag becomes template output; pos then moves past the tag.
            template(body, text.substring(pos, m.start()));
            pos = m.end();
            // A server-side script body is placed in the class body as declarations, outside
            // service.
            if (m.group(3) != null) {
                decls.append(m.group(3)).append('\n');
            } else if ("=".equals(m.group(1))) {
                // An expression is printed as written, for example <%= user.getName() %> becomes
                // out.print(user.getName());.
                body.append("out.print(").append(m.group(2).trim()).append(");\n");
            } else if (m.group(1) != null) {
                // Directive names are compared in lower case; import="java.util.*, java.io.File"
                // adds two import lines, and unknown names are ignored.
                for (Matcher a = _attrs.matcher(m.group(2)); a.find();) {
                    String name = a.group(1).toLowerCase(), v = a.group(2).trim();
                    if (name.equals("import")) {
                        for (StringTokenizer st = new StringTokenizer(v, ", \t\r\n"); st.hasMoreTokens();)
                            imports.append("import ").append(st.nextToken()).append(";\n");
                    } else if (name.equals("content_type")) {
                        type = v;
                    } else if (name.equals("errorpage")) {
                        s.errorPage = v;
                    }
                }
            } else if (m.group(2) != null) {
                // A plain scriptlet is pasted into service's try block; comment tags reach this
                // chain with every group null and add nothing.
                body.append(m.group(2)).append('\n');
            }
        }
        template(body, text.substring(pos));
        // The session variable is declared whenever the word session appears anywhere in the page,
        // template text included, and that declaration creates a session. Checked exceptions other
        // than IOException and ServletException are wrapped in a ServletException; the others are
        // rethrown unchanged.
        return imports + "\npublic class " + cls + " extends HttpServlet {\n" + decls
                + "public void service(HttpServletRequest request, HttpServletResponse response)"
                + " throws ServletException, IOException {\n"
                + "response.setContentType(" + literal(type) + ");\n"
                + "java.io.PrintWriter out = response.getWriter();\n"
                + "com.meltatra.server.http.servlet.RequestBean requestBean = new "
                + "com.meltatra.server.http.servlet.RequestBean("
                + "(com.meltatra.server.http.servlet.NSHttpServletRequest) request);\n"
                + (text.indexOf("session") >= 0
                        ? "javax.servlet.http.HttpSession session = request.getSession(true);\n" : "")
                + "try {\n" + body + "} catch (Exception e) {\n"
                + "if (e instanceof IOException) throw (IOException) e;\n"
                + "if (e instanceof ServletException) throw (ServletException) e;\n"
                + "if (e instanceof RuntimeException) throw (RuntimeException) e;\n"
                + "throw new ServletException(e);\n}\n}\n}\n";
    }

    /**
     * Template text as out.print calls, one per line of the page.
     */
    private static void template(StringBuffer sb, String t) {
        // Each chunk keeps its trailing newline: "a\nb" gives out.print("a\n"); then
        // out.print("b");, and empty text gives no call.
        for (int i = 0, j; i < t.length(); i = j) {
            j = t.indexOf('\n', i);
            j = (j < 0) ? t.length() : j + 1;
            sb.append("out.print(").append(literal(t.substring(i, j))).append(");\n");
        }
    }

    private static String literal(String t) {
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c < 0x20 || c > 0x7e)
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
