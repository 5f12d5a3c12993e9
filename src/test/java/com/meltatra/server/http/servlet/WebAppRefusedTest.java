package com.meltatra.server.http.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebAppRefusedTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static File docroot;
  static String log;

  @BeforeClass
  public static void start() throws Exception {
    File conf = tmp.newFolder("conf");
    // docroot is taken in canonical form, and the expected file names in the log are built from
    // it.
    docroot = tmp.newFolder("docroot").getCanonicalFile();
    Http.write(new File(conf, "server.properties"), "docroot=" + docroot.getPath());
    Http.write(new File(conf, "virtual-servers.properties"), "default=web-apps.xml");
    Http.write(new File(conf, "web-apps.xml"), "<vs>\n  <web-app uri=\"/one\"/>\n  <web-app uri=\"/two\"/>\n</vs>\n");
    Http.write(new File(docroot, "one/WEB-INF/web.xml"), "<web-app>\n"
        + "  <servlet><servlet-name>hi</servlet-name><servlet-class>Hi</servlet-class></servlet>\n"
        + "  <servlet-mapping><servlet-name>hi</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping>\n"
        + "  <filter><filter-name>f</filter-name></filter>\n</web-app>\n");
    Http.write(new File(docroot, "two/WEB-INF/web.xml"), "<web-app>\n  <display-name>two</display-nam>\n</web-app>\n");
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The refusals happen while the server starts, so standard error is captured only around
    // Http.start and restored in the finally block.
    System.setErr(new PrintStream(buf, true));
    try {
      Http.start(conf.getPath());
    } finally {
      System.setErr(err);
    }
    // ISO-8859-1 maps every byte to one character, so decoding the log cannot fail.
    log = buf.toString("ISO-8859-1");
  }

  @AfterClass
  public static void stop() {
    Http.stop();
  }

  @Test
  public void unknownElementAndBrokenXmlAreRefusedWithFileAndLine() throws Exception {
    assertTrue(log, log.contains(new File(docroot, "one/WEB-INF/web.xml").getPath() + ":4:"));
    assertTrue(log, log.contains(new File(docroot, "two/WEB-INF/web.xml").getPath() + ":2:"));
    // Both applications were refused, so even the mapped /one/hi falls through to the plain 404
    // answer.
    for (String uri : new String[] { "/one/hi", "/two/" }) {
      Http r = Http.get(uri);
      assertEquals(404, r.status);
      assertEquals("Not Found: " + uri + "\n", r.body);
    }
  }
}
