/*
 * Compiles a small servlet into an application mounted at /w and starts a server on it. The same
 * class is also reached outside the application at /echo, through servlets.properties and
 * rules.properties. The parameter a makes the servlet throw an ordinary exception or an
 * UnavailableException. The parameter t makes it include another resource first, by path or, with
 * a leading @, by servlet name. Each call prints either the include path info or its servlet path,
 * then the name parameter and a bar, so the order of output shows how nested calls ran.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Error pages, unavailable servlets, dispatch and parameter encoding, on a generated application /w. */
public class WebAppRulesTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * String.valueOf turns a missing a into the text null, so the equals checks never see a null. A
   * ServletException from the include is printed as caught, and the servlet's own line follows.
   */
  static final String SERVLET = "package w;\nimport java.io.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n"
      + "public class Rules extends HttpServlet {\n"
      + "  public void service(HttpServletRequest q, HttpServletResponse r) throws ServletException, IOException {\n"
      + "    r.setContentType(\"text/plain; charset=UTF-8\");\n"
      + "    PrintWriter out = r.getWriter();\n"
      + "    String a = String.valueOf(q.getParameter(\"a\"));\n"
      + "    if (a.equals(\"throw\")) throw new IllegalStateException(\"thrown\");\n"
      + "    if (a.equals(\"down\")) throw new UnavailableException(\"down\", 60);\n"
      + "    String t = q.getParameter(\"t\"); // an include target, \"@name\" for a named one\n"
      + "    try {\n      if (t != null && t.length() > 0)\n"
      + "        (t.startsWith(\"@\") ? getServletContext().getNamedDispatcher(t.substring(1)) : q.getRequestDispatcher(t)).include(q, r);\n"
      + "    } catch (ServletException e) { out.print(\"caught \"); }\n"
      + "    Object inc = q.getAttribute(\"javax.servlet.include.path_info\");\n"
      + "    out.print((inc != null ? inc : q.getServletPath()) + \" \" + q.getParameter(\"name\") + \"|\");\n  }\n}\n";

  /**
   * Four servlets share two sources: rules and down both use w.Rules. broken points at a page that
   * does not compile and has no URL mapping, so only a named dispatch reaches it. missing points
   * at a page that was never written and is mapped to /nopage. The error page catches
   * IllegalStateException.
   */
  static final String WEB_XML = "<web-app>\n"
      + "  <servlet><servlet-name>rules</servlet-name><servlet-class>w.Rules</servlet-class></servlet>\n"
      + "  <servlet><servlet-name>down</servlet-name><servlet-class>w.Rules</servlet-class></servlet>\n"
      + "  <servlet><servlet-name>broken</servlet-name><jsp-file>/broken.jsp</jsp-file></servlet>\n"
      + "  <servlet><servlet-name>missing</servlet-name><jsp-file>/missing.jsp</jsp-file></servlet>\n"
      + "  <servlet-mapping><servlet-name>missing</servlet-name><url-pattern>/nopage</url-pattern></servlet-mapping>\n"
      + "  <servlet-mapping><servlet-name>rules</servlet-name><url-pattern>/wide/*</url-pattern></servlet-mapping>\n"
      + "  <servlet-mapping><servlet-name>down</servlet-name><url-pattern>/down</url-pattern></servlet-mapping>\n"
      + "  <error-page><exception-type>java.lang.IllegalStateException</exception-type>"
      + "<location>/oops.html</location></error-page>\n</web-app>\n";

  @BeforeClass
  public static void start() throws Exception {
    File conf = tmp.newFolder("conf"), docroot = tmp.newFolder("docroot");
    File app = new File(docroot, "w"), classes = new File(app, "WEB-INF/classes"), java = new File(tmp.getRoot(), "Rules.java");
    classes.mkdirs();
    Http.write(new File(app, "WEB-INF/web.xml"), WEB_XML);
    Http.write(new File(app, "oops.html"), "oops page\n");
    Http.write(new File(app, "broken.jsp"), "<%= undefinedName %>\n");
    Http.write(java, SERVLET);
    String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // The compiler returns 0 only on success. The class lands in WEB-INF/classes and is also
    // listed as the default context's class path for /echo.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", classes.getPath(), java.getPath()));
    Http.write(new File(conf, "server.properties"), "docroot=" + docroot.getPath());
    Http.write(new File(conf, "contexts.properties"), "default.classPath=" + classes.getPath()
        + "\ndefault.parameterEncoding=UTF-8\ndefault.tempDir=" + tmp.newFolder("temp").getPath());
    Http.write(new File(conf, "servlets.properties"), "echo.className=w.Rules");
    Http.write(new File(conf, "rules.properties"), "/echo=echo");
    Http.write(new File(conf, "virtual-servers.properties"), "default=web-apps.xml");
    Http.write(new File(conf, "web-apps.xml"), "<vs>\n  <web-app uri=\"/w\"/>\n</vs>\n");
    Http.start(conf.getPath());
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }

  @Test
  public void exceptionErrorPageIsInsideTheApplication() throws Exception {
    // The exception's error page is resolved inside /w, so the body is /w/oops.html while the
    // status stays 500.
    Http r = Http.get("/w/wide/a?a=throw");
    assertEquals(500, r.status);
    assertEquals("oops page\n", r.body);
  }

  @Test
  public void unavailableServletIsNotCalledAgain() throws Exception {
    assertEquals(503, Http.get("/w/down?a=down").status);
    // The second request does not ask for an exception, yet it still gets 503. This shows that the
    // servlet marked unavailable for 60 seconds was not called again.
    assertEquals(503, Http.get("/w/down").status);
  }

  @Test
  public void contextParameterEncodingDecodesTheForm() throws Exception {
    // The default context's UTF-8 parameter encoding turns %C3%AB into one character. The expected
    // text is the UTF-8 bytes read as ISO-8859-1, which is how the body is compared here.
    Http r = Http.post("/echo", "name=Zo%C3%AB");
    assertEquals(new String("/echo Zo\u00eb|".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), r.body);
  }

  @Test
  public void relativeDispatchResolvesAgainstServletPathAndPathInfo() throws Exception {
    // From /w/wide/a, with servletPath /wide and pathInfo /a, the relative target b?t=&name=B
    // resolves to /wide/b. The include sees name=B and an empty t, so it prints /b B| without
    // dispatching further. The outer call then prints /wide null|.
    assertEquals("/b B|/wide null|", Http.get("/w/wide/a?t=b%3Ft%3D%26name%3DB").body);
  }

  @Test
  public void dispatchToAJspFileServletWhosePageFailsFails() throws Exception {
    // %40 decodes to @, so the first target is a named dispatch to broken and the second is the
    // /nopage mapping to a missing page. Both includes throw a ServletException, which prints
    // caught before the outer line.
    for (String target : new String[] { "%40broken", "/nopage" })
      assertEquals("caught /wide null|", Http.get("/w/wide/a?t=" + target).body);
  }
}
