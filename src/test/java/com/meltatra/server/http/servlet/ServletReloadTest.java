/*
 * Compiles a servlet class named Ver into a class directory at run time, and starts a server whose
 * default context loads classes from that directory. The test then compiles a second version that
 * prints different text and checks that the next request runs the new class.
 */
package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.File;
import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletReloadTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static File conf, src, classes;

  @BeforeClass
  public static void start() throws Exception {
    conf = tmp.newFolder("conf");
    src = tmp.newFolder("src");
    classes = tmp.newFolder("classes");
    Http.write(new File(conf, "server.properties"), "docroot=" + tmp.newFolder("docroot").getPath());
    Http.write(new File(conf, "contexts.properties"), "default.classPath=" + classes.getPath()
        + "\ndefault.isModifiedCheckAggressive=true\ndefault.tempDir=" + tmp.newFolder("temp").getPath());
    Http.write(new File(conf, "servlets.properties"), "ver.className=Ver");
    Http.write(new File(conf, "rules.properties"), "/ver=ver");
    // The first version is compiled before Http.start, so the class file already exists when the
    // context is first used.
    compile("one");
    Http.start(conf.getPath());
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }

  static File compile(String version) throws Exception {
    File java = new File(src, "Ver.java");
    Http.write(java, "public class Ver extends javax.servlet.http.HttpServlet {\n"
        + "  protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)\n"
        + "      throws java.io.IOException { r.getWriter().print(\"" + version + "\"); }\n}\n");
    // Finds the jar or directory that holds the servlet API, for use as the compiler's class path.
    String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // run returns 0 only when compilation succeeds. The null streams make the compiler use the
    // standard input, output and error streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", classes.getPath(), java.getPath()));
    return new File(classes, "Ver.class");
  }

  @Test
  public void changedClassFileIsLoadedAgain() throws Exception {
    assertEquals("one", Http.get("/ver").body);
    long before = new File(classes, "Ver.class").lastModified();
    // The new class file's time is set two seconds past the old one, so the change can be seen
    // even where file times are stored to the second.
    assertTrue(compile("two").setLastModified(before + 2000));
    assertEquals("two", Http.get("/ver").body);
  }
}
