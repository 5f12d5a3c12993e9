/*
 * Starts one server for the whole class on a temporary copy of the example docroot and
 * configuration, then fetches pages through Http and checks the bodies. Both .jsp pages and .jsp92
 * pages are exercised side by side; rules.properties sends the second extension to the servlet
 * named jsp092. The edit helper rewrites a page and moves its modification time forward, and each
 * test depends on that to make the server compile the page again. A page that does not compile
 * must answer 500 and log the compiler's message until it is fixed.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSP pages compiled in-process into a class cache of their own. */
public class JspPageTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * The tests edit the pages under docroot, and server.properties points the server at that same
   * directory.
   */
  static File docroot, cache;

  @BeforeClass
  public static void start() throws Exception {
    File conf = tmp.newFolder("conf");
    docroot = new File(tmp.getRoot(), "docroot");
    cache = new File(tmp.getRoot(), "work/ClassCache");
    Path from = Paths.get("example/docroot");
    try (Stream<Path> s = Files.walk(from)) {
      // The cast lets a for-each loop pull from the stream. Files.walk gives each directory before
      // its contents, so Files.copy creates each target directory before any file is copied into
      // it.
      for (Path p : (Iterable<Path>) s::iterator)
        Files.copy(p, docroot.toPath().resolve(from.relativize(p).toString()));
    }
    Http.write(new File(conf, "server.properties"), "docroot=" + docroot.getPath());
    Http.write(new File(conf, "contexts.properties"), "default.tempDir=" + new File(tmp.getRoot(), "work/tmp"));
    // Maps URIs ending in .jsp92 to the servlet named jsp092, so every test can run the same page
    // through both page servlets.
    Http.write(new File(conf, "rules.properties"), "*.jsp92=jsp092");
    Http.write(new File(conf, "virtual-servers.properties"), "default=web-apps.xml");
    Files.copy(Paths.get("example/conf/web-apps.xml"), new File(conf, "web-apps.xml").toPath());
    Http.start(conf.getPath());
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }

  /** Rewrites a page of the docroot, newer than anything compiled from it. */
  static void edit(String name, String text) throws Exception {
    File f = Http.write(new File(docroot, name), text);
    // Moving the time forward two seconds keeps the page strictly newer than its compiled class,
    // even on file systems that record times only to the second. If setLastModified fails, the
    // test stops here.
    assertTrue(f.setLastModified(f.lastModified() + 2000));
  }

  static String ok(String path) throws Exception {
    Http r = Http.get(path);
    // Passing the body as the message shows the server's error page whenever the status is not
    // 200.
    assertEquals(r.body, 200, r.status);
    return r.body;
  }

  @Test
  public void pagesRenderRequestInput() throws Exception {
    for (String[] c : new String[][] { { "/hello.jsp?name=Jo", "Jo" }, { "/hello.jsp92?name=Ada", "Ada" } }) {
      String body = ok(c[0]);
      assertTrue(body, body.contains("Hello, " + c[1] + "!"));
      assertTrue(body, body.matches("(?s).*Item 1.*Item 2.*Item 3.*"));
    }
    assertTrue(ok("/app/page.jsp?name=W").matches("(?s).*Hello, W, from /app.*3 2 1 .*"));
    assertTrue(ok("/app/page?name=V").matches("(?s).*Hello, V, from /app.*3 2 1 .*"));
    // fewer chars than bytes: nothing of the page's length is left over
    Files.write(new File(docroot, "utf8.jsp92").toPath(), "Gr\u00fc\u00dfe".getBytes("UTF-8"));
    // The six characters take eight bytes in UTF-8. The test checks only the ASCII ends, so the
    // result does not depend on how the response is decoded.
    String body = ok("/utf8.jsp92");
    assertTrue(body, body.startsWith("Gr") && body.endsWith("e"));
  }

  @Test
  public void pageOfAWebApplicationRunsInIt() throws Exception {
    edit("/app/ctx.jsp", "<%= getServletContext().getInitParameter(\"app-name\") %> "
        + "<%= getServletContext().getRealPath(\"/x\") %> <%= demo.app.GreetServlet.class.getName() %>");
    // getRealPath("/x") inside the /app application resolves to docroot/app/x. Printing the class
    // name shows that the page can see the application's own classes.
    assertEquals("Example " + new File(docroot, "app/x").getPath() + " demo.app.GreetServlet", ok("/app/ctx.jsp"));
  }

  @Test
  public void editedPageIsRecompiled() throws Exception {
    for (String page : new String[] { "/edit.jsp", "/edit.jsp92" }) {
      edit(page, "one <%= 1 + 1 %>");
      assertEquals("one 2", ok(page));
      edit(page, "two <%= 2 + 2 %>");
      assertEquals("two 4", ok(page));
    }
  }

  @Test
  public void brokenPageGivesErrorUntilFixed() throws Exception {
    String[][] cases = { { "/broken.jsp", "Unable to compile /broken.jsp" }, { "/broken.jsp92", "Compilation failed:" } };
    for (String[] c : cases) {
      edit(c[0], "<%= undefinedName %>");
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      PrintStream err = System.err;
      // Compile errors are reported on standard error, so that stream is captured only for the
      // failing request. The finally block restores it even when the status assertion fails.
      System.setErr(new PrintStream(log, true));
      try {
        assertEquals(500, Http.get(c[0]).status);
      } finally {
        System.setErr(err);
      }
      // The pattern uses (?s) so it can match across lines: first the page servlet's own failure
      // text, then the undefined name from the compiler output.
      assertTrue(log.toString(), log.toString().matches("(?s).*" + c[1] + ".*undefinedName.*"));
      edit(c[0], "fixed");
      assertEquals("fixed", ok(c[0]));
    }
  }
}
