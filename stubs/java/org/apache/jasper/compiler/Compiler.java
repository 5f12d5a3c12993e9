/*
 * Stand-in for the JSP 1.x engine's class: translates a plain JSP page (template text,
 * <%@ page import/contentType %>, <%-- --%>, <%! %>, <% %>, <%= %>) into the Java source of a
 * servlet and compiles it through the JavaCompiler it is handed, written from its callers.
 */
package org.apache.jasper.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jasper.Constants;
import org.apache.jasper.JspEngineContext;

public class Compiler {

    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*([^;\\s]+)");

    protected JspEngineContext ctxt;
    protected JavaCompiler javac;

    private String _contentType;
    private StringBuffer _imports;
    private StringBuffer _decls;
    private StringBuffer _body;
    private StringBuffer _code;

    public Compiler(JspEngineContext ctxt) {
        this.ctxt = ctxt;
    }

    public void setJavaCompiler(JavaCompiler javac) {
        this.javac = javac;
    }

    /**
     * Returns false without doing anything when the class file is newer than the page, true once
     * the page is compiled; a failed compile throws with the compiler's output in the message.
     */
    public boolean compile() throws Exception {
        String path = ctxt.getRealPath();
        File jsp = path == null ? null : new File(path);
        if (jsp == null || !jsp.isFile())
            throw new FileNotFoundException(ctxt.getJspFile());
        String scratch = ctxt.getOutputDir();
        String pkg = ctxt.getServletPackageName();
        String cls = ctxt.getServletClassName();
        File dir = new File(scratch, pkg.replace('.', File.separatorChar));
        File javaFile = new File(dir, cls + ".java");
        File classFile = new File(dir, cls + ".class");
        if (classFile.lastModified() > jsp.lastModified())
            return false;
        if (Constants.jasperLog != null)
            Constants.jasperLog.log("Compiling " + ctxt.getJspFile() + " to " + javaFile);

        byte[] bytes = Files.readAllBytes(jsp.toPath());
        translate(new String(bytes, "ISO-8859-1"));
        Matcher m = CHARSET.matcher(_contentType);
        if (m.find() && !Charset.forName(m.group(1)).name().equals("ISO-8859-1"))
            translate(new String(bytes, m.group(1)));

        StringBuffer src = new StringBuffer();
        src.append("package ").append(pkg).append(";\n\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n");
        src.append(_imports).append("\npublic class ").append(cls).append(" extends HttpServlet {\n");
        src.append(_decls);
        src.append("\npublic void service(HttpServletRequest request, HttpServletResponse response)\n");
        src.append("        throws ServletException, java.io.IOException {\n");
        src.append("    response.setContentType(").append(quote(_contentType)).append(");\n");
        src.append("    ServletContext application = getServletContext();\n");
        src.append("    ServletConfig config = getServletConfig();\n");
        // Here out is the PrintWriter of the response, unlike the JSP engine, whose pages write
        // through a buffered JspWriter.
        src.append("    try {\n    java.io.PrintWriter out = response.getWriter();\n");
        // A session is made only when the scripting code contains the text session. In the JSP
        // engine a page gets its session object unless its page directive sets session to false.
        if (_code.indexOf("session") >= 0)
            src.append("    HttpSession session = request.getSession(true);\n");
        src.append(_body);
        src.append("    } catch (Exception e) {\n");
        src.append("        if (e instanceof RuntimeException) throw (RuntimeException) e;\n");
        src.append("        if (e instanceof ServletException) throw (ServletException) e;\n");
        src.append("        if (e instanceof java.io.IOException) throw (java.io.IOException) e;\n");
        src.append("        throw new ServletException(e);\n    }\n}\n}\n");

        String enc = ctxt.getOptions().getJavaEncoding();
        dir.mkdirs();
        Files.write(javaFile.toPath(), src.toString().getBytes(enc));

        String cp = ctxt.getClassPath();
        cp = (cp == null ? "" : cp + File.pathSeparator) + scratch;
        java.security.CodeSource cs = javax.servlet.Servlet.class.getProtectionDomain().getCodeSource();
        if (cs != null)
            cp += File.pathSeparator + new File(cs.getLocation().toURI()).getPath();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        javac.setEncoding(enc);
        javac.setClasspath(cp);
        javac.setOutputDir(scratch);
        javac.setMsgOutput(msg);
        if (!javac.compile(javaFile.getPath())) {
            String text = "Unable to compile " + ctxt.getJspFile() + ":\n" + msg;
            if (Constants.jasperLog != null)
                Constants.jasperLog.log(text, org.apache.tomcat.logging.Logger.ERROR);
            throw new Exception(text);
        }
        return true;
    }

    private void translate(String s) throws Exception {
        _contentType = "text/html;charset=ISO-8859-1";
        _imports = new StringBuffer();
        _decls = new StringBuffer();
        _body = new StringBuffer();
        _code = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int start = s.indexOf("<%", i);
            if (start != i) {
                int end = start < 0 ? s.length() : start;
                String text = s.substring(i, end).replace("<\\%", "<%");
                _body.append("    out.print(").append(quote(text)).append(");\n");
                i = end;
                continue;
            }
            if (s.startsWith("<%--", i)) {
                int end = s.indexOf("--%>", i + 4);
                if (end < 0)
                    throw new Exception(ctxt.getJspFile() + ": unterminated <%--");
                i = end + 4;
                continue;
            }
            int end = s.indexOf("%>", i + 2);
            if (end < 0)
                throw new Exception(ctxt.getJspFile() + ": unterminated <%");
            String el = s.substring(i + 2, end).replace("%\\>", "%>");
            i = end + 2;
            char kind = el.length() > 0 ? el.charAt(0) : ' ';
            if (kind == '@') {
                directive(el.substring(1));
            } else if (kind == '!') {
                _decls.append(el.substring(1)).append('\n');
                _code.append(el);
            } else if (kind == '=') {
                _body.append("    out.print(").append(el.substring(1).trim()).append(");\n");
                _code.append(el);
            } else {
                _body.append(el).append('\n');
                _code.append(el);
            }
        }
    }

    private void directive(String d) {
        d = d.trim();
        // Only page directives take effect in this stub, whereas the JSP engine also handles
        // include and taglib directives.
        if (!d.startsWith("page"))
            return;
        Matcher m = ATTR.matcher(d.substring(4));
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3);
            // Of the page attributes only contentType and import are used here. Others, such as
            // errorPage or buffer, are ignored, unlike in the JSP engine.
            if (m.group(1).equals("contentType")) {
                _contentType = value;
            } else if (m.group(1).equals("import")) {
                for (StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();)
                    _imports.append("import ").append(st.nextToken().trim()).append(";\n");
            }
        }
    }

    private static String quote(String s) {
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c < ' ')
                sb.append(String.format("\\%03o", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
